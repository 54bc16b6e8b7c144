package app.eltalin.pro.inc.model;

/**
 * One answer of a quiz question. Gson fills id, text and picks; the rest is the play screen's
 * state: once the question is answered, every answer is locked, the right one is selected and a
 * wrong pick is marked incorrect.
 */
public class AnswerModel {
    private int id;
    private String text;
    private int picks;
    private boolean selected;
    private boolean locked;
    private boolean incorrect;

    public int getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public int getPicks() {
        return picks;
    }

    public void setPicks(int picks) {
        // Only the picks count can change after parsing; id and text have no setters.
        this.picks = picks;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        // A new AnswerModel has all three flags false, so a freshly parsed answer is open and
        // unselected.
        this.locked = locked;
    }

    public boolean isIncorrect() {
        return incorrect;
    }

    public void setIncorrect(boolean incorrect) {
        this.incorrect = incorrect;
    }

    /** The right answer, shown once the question is answered: it is the one left selected. */
    public boolean isCorrect() {
        // A selected answer that is not yet locked is only the current choice, not the right one.
        return locked && selected;
    }
}
