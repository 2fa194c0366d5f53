/*
 * Groups fixed values as fields of nested annotation types inside one interface, so each group
 * reads as a namespace such as PLAY_SPEED.FAST; every field is implicitly public, static and
 * final. The three OFFLINE_LISTEN groups share member names, so one name gives a matching int
 * code, title and id string.
 */
package com.obvoza.zen.ui.model;

public interface Constant {

    @interface OFFLINE_LISTEN {
        int ESSAY_READ = 0;
        int TEACHER_EXPLAIN = 1;
        int WORD_PREVIEW = 2;
        int WORD_SENTENCE = 3;
    }

    @interface OFFLINE_LISTEN_TITLE {
        String ESSAY_READ = "文章朗讀";
        String TEACHER_EXPLAIN = "老師講解";
        String WORD_PREVIEW = "單字預習";
        String WORD_SENTENCE = "單字與例句";
    }

    @interface OFFLINE_LISTEN_DTID {
        String ESSAY_READ = "essay";
        String TEACHER_EXPLAIN = "explanation";
        String WORD_PREVIEW = "preview";
        String WORD_SENTENCE = "sentence";
    }

    @interface PLAY_SPEED {
        float FAST = 1.25f;
        float NORMAL = 1f;
        float SLOW = 0.75f;
        float VERY_FAST = 1.5f;
        float VERY_SLOW = 0.5f;
    }

    /**
     * The codes are not in size order (M is 0, L is 1, S is 2), so test them for equality, not
     * with < or >.
     */
    @interface FONT_SIZE {
        int L = 1;
        int M = 0;
        int S = 2;
    }

    @interface CACHE_POSITION {
        String BOOT = "TV_BOOT";
        String OPENED = "opened";
    }

    @interface CACHE_GAP_TYPE {
        int YEAR = 1;
        int MONTH = 2;
        int DAY = 3;
        int HOUR = 4;
        int MINUTE = 5;
        int SECOND = 6;
    }
}
