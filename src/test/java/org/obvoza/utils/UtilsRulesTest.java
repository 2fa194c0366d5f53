package org.obvoza.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.obvoza.utils.CustomHtmlTag.CustomText;
import org.obvoza.utils.regex.RegexUtils;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

/** Rules of the small utilities that the screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class UtilsRulesTest {
    @Test
    public void languageLookupsFindTheTextOrFallBackToTheKey() throws Exception {
        JSONObject reply = new JSONObject("{\"rt\":{\"language_item\":["
                + "{\"lid\":\"1\",\"liid\":\"login\",\"name\":\"登入\"},"
                + "{\"lid\":\"1\",\"liid\":\"empty\",\"name\":\"\"},"
                + "{\"lid\":\"\",\"liid\":\"skipped\",\"name\":\"x\"}]}}");
        HashMap<String, JSONObject> ui = LanguageUtil.UpdateUiMap(reply, new HashMap<>());

        assertEquals("登入", LanguageUtil.GetUiText("1", "login", ui));
        assertEquals("login", LanguageUtil.GetUiText("2", "login", ui));
        assertEquals("empty", LanguageUtil.GetUiText("1", "empty", ui));
        assertEquals(2, ui.size());
        assertEquals("E01", LanguageUtil.GetApiErrorText("1", "E01", null));
    }

    @Test
    public void emailRuleAcceptsOneAddressOnly() {
        RegexUtils regex = new RegexUtils(RegexUtils.RegexType.Common);
        assertTrue(regex.CheckEmail("someone@example.com"));
        assertFalse(regex.CheckEmail(""));
        assertFalse(regex.CheckEmail("someone@example"));
        assertFalse(regex.CheckEmail("some one@example.com"));
    }

    @Test
    public void customTextFindsWordsAndColouredRunsWhereverThePunctuationStands() throws Exception {
        // Only symbols at a word's ends fall outside it, not a hyphen inside it.
        JSONObject word = CustomText.compare("well-known,");
        assertEquals(0, word.getInt("start"));
        assertEquals(10, word.getInt("end"));
        JSONObject tagged = CustomText.compare("[word]:");
        assertEquals(1, tagged.getInt("start"));
        assertEquals(5, tagged.getInt("end"));
        // The last character decides, also where the same mark stands earlier.
        assertTrue(CustomText.lastWordNotEnglish("Mr. Smith arrived."));
        assertFalse(CustomText.lastWordNotEnglish("Mr. Smith arrived"));
        // Search words shorter than six characters.
        assertEquals("cat", CustomText.ReplaceSymbol("cat!"));
        assertEquals("apple", CustomText.ReplaceSymbol("[[apple]!"));
        // Every coloured run is coloured, however long the plain text between them.
        String text = ("x".repeat(70) + "<span class=\"dic_gcolor\">w</span>").repeat(4);
        SpannableStringBuilder coloured = CustomText.ChangeTextColor(text, Color.RED);
        assertEquals(4, coloured.getSpans(0, coloured.length(), ForegroundColorSpan.class).length);
    }

    @Test
    public void jsonGettersGiveDefaultsOnMissingAndMistypedKeys() throws Exception {
        JSONObject obj = new JSONObject("{\"n\":5,\"s\":\"text\",\"nul\":null,\"b\":true}");

        assertEquals("5", JObjectUtil.GetString(obj, "n"));
        assertEquals("", JObjectUtil.GetString(obj, "nul"));
        assertEquals("", JObjectUtil.GetString(obj, "missing"));
        assertEquals(0, JObjectUtil.GetJArray(obj, "s").length());
        assertEquals(0, JObjectUtil.GetJObject(obj, "missing").length());
        assertFalse(JObjectUtil.GetBoolean(obj, "s"));
        assertTrue(JObjectUtil.GetBoolean(obj, "b"));
        assertNull(JObjectUtil.GetObject(null, "n"));
    }
}
