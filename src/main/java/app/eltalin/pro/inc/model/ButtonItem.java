package app.eltalin.pro.inc.model;

/**
 * One earn-coins task from earnCoinTask.php; Gson fills it, so the field names are the JSON keys.
 */
public class ButtonItem {
    /**
     * Every field is a string, the id too. A key missing from the JSON leaves its field null.
     */
    private String id;
    private String type;
    private String url;
    private String title;
    private String subtitle;
    private String image;

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getImage() {
        return image;
    }
}
