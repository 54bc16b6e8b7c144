/*
 * Holds one game's thumbnail, title, URL and type, and is Parcelable so it can travel in an
 * intent. The private Parcel constructor reads the four strings in the order writeToParcel writes
 * them. CREATOR is what Android uses to rebuild the object.
 */
package app.eltalin.pro.inc.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One game of the game zone, from gamezone.php; it is carried to GameWebView in the "game" extra.
 */
public class Game implements Parcelable {

    /** The type of games that show the bundled console icon instead of a thumbnail. */
    public static final String TYPE_CONSOLE = "console";

    private String thumbnail;
    private String title;
    private String url;
    private String type;

    /**
     * Declaring the private constructor removes the implicit default one, so this empty
     * constructor is what lets code create a Game and fill it through the setters.
     */
    public Game() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Reordering only one side
     * would swap values such as title and url.
     */
    private Game(Parcel in) {
        thumbnail = in.readString();
        title = in.readString();
        url = in.readString();
        type = in.readString();
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special contents flag is set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(thumbnail);
        dest.writeString(title);
        dest.writeString(url);
        dest.writeString(type);
    }

    /**
     * Rebuilds a Game through the private constructor; Parcelable requires the field name CREATOR.
     */
    public static final Creator<Game> CREATOR = new Creator<Game>() {
        @Override
        public Game createFromParcel(Parcel in) {
            return new Game(in);
        }

        @Override
        public Game[] newArray(int size) {
            return new Game[size];
        }
    };
}
