/*
 * Holds the string keys for one screen's actions. Each key is NAME, an underscore and the
 * constant's own name in lower case, so every value is distinct inside the class. The prefix keeps
 * these keys apart from keys with the same names in other classes. Most actions come in pairs: a
 * request key and a key ending in _result.
 */
package com.obvoza.zen.ui.event;

public class e_AllExplanation {
    /**
     * The prefix reads a_ while the class name reads e_. Every key below starts with this prefix,
     * so OPEN is "a_AllExplanation_open".
     */
    public static final String NAME = "a_AllExplanation";

    /**
     * Each key is a constant expression, so it can label a switch case, and its value is fixed
     * into the code that uses it when that code is built; changing a suffix means rebuilding those
     * users.
     */
    public static final String REGISTER = NAME + "_register";
    public static final String CREATE = NAME + "_create";
    public static final String OPEN = NAME + "_open";
    public static final String BACK = NAME + "_back";
    public static final String CLOSE = NAME + "_close";
    public static final String ON_PAUSE = NAME + "_on_pause";
    public static final String ON_RESUME = NAME + "_on_resume";
    public static final String GENERAL_RESULT = NAME + "_general_result";
    public static final String GET_TOKEN = NAME + "_get_token";
    public static final String GET_TOKEN_RESULT = NAME + "_get_token_result";
    public static final String COLLECT_SENTENCE = NAME + "_collect_sentence";
    public static final String COLLECT_SENTENCE_RESULT = NAME + "_collect_sentence_result";
    public static final String UNCOLLECT_SENTENCE = NAME + "_uncollect_sentence";
    public static final String UNCOLLECT_SENTENCE_RESULT = NAME + "_uncollect_sentence_result";
    public static final String COLLECT_WORD = NAME + "_collect_word";
    public static final String COLLECT_WORD_RESULT = NAME + "_collect_word_result";
    public static final String UNCOLLECT_WORD = NAME + "_uncollect_word";
    public static final String UNCOLLECT_WORD_RESULT = NAME + "_uncollect_word_result";
    public static final String GET_PAGE_ALL_EXPLANATION_SENTENCE = NAME + "_get_page_all_explanation_sentence";
    public static final String GET_PAGE_ALL_EXPLANATION_SENTENCE_RESULT = NAME + "_get_page_all_explanation_sentence_result";
    public static final String GET_PAGE_ALL_EXPLANATION_WORD = NAME + "_get_page_all_explanation_word";
    public static final String GET_PAGE_ALL_EXPLANATION_WORD_RESULT = NAME + "_get_page_all_explanation_word_result";
}
