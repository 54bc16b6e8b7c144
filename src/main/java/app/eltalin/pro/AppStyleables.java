package app.eltalin.pro;

/**
 * The attribute arrays that the app's custom views read from XML (res/values/attrs.xml). Each
 * array lists its attributes in the order of the indexes that its view reads.
 */
public final class AppStyleables {

    private AppStyleables() { }

    public static final class Styleables {
        public static final int[] quiz_answer = R.styleable.quiz_answer;
        public static final int[] buttonWithTopIcon = R.styleable.buttonWithTopIcon;

        private Styleables() { }
    }
}
