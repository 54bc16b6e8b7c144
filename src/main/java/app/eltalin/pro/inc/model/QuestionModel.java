package app.eltalin.pro.inc.model;

import java.util.ArrayList;

/**
 * One quiz question from quiz.php get_questions; Gson fills it.
 */
public class QuestionModel {
    private int id;
    private String title;
    /**
     * This is null when the JSON has no answers key. getAnswers hands out this list itself, so the
     * play screen's marks on each answer stay with this question.
     */
    private ArrayList<AnswerModel> answers;
    private int total;
    private String fact;
    private int correctAnswerId;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public ArrayList<AnswerModel> getAnswers() {
        return answers;
    }

    /** The picks of all answers so far. */
    public int getTotal() {
        return total;
    }

    public String getFact() {
        return fact;
    }

    public int getCorrectAnswerId() {
        return correctAnswerId;
    }
}
