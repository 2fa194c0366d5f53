/*
 * Holds process-wide state as static fields reached through same-named static accessor pairs,
 * where the no-argument overload reads and the one-argument overload overwrites. Only the device
 * id is persisted: UUID loads it from, or saves it to, ApplicationState under "uuid". Every other
 * value lasts only as long as the process and starts at the initialiser shown. Many fields are
 * public and written directly from other classes; for example, the activities read IS_FULL_SCREEN
 * to choose which back notification to send.
 */
package com.obvoza.zen.data;

import android.app.Activity;
import android.content.ComponentName;

import com.obvoza.zen.ui.model.m_ViewManager;

import java.util.HashMap;
import java.util.UUID;

import org.json.JSONObject;
import org.obvoza.utils.ApplicationState;
import org.obvoza.utils.MusicPlayer.MusicBinder;

/**
 * 本程序的全局数据
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class GlobalData
{
	private static String _WEB_VIEW_SCHEME = "";
	// Cache for UUID(); while empty, the id has not yet been loaded in this process.
	private static String _UUID = "";
	private static String _COUNTRY_CODE = "";

	private static String _CURRENT_LANGUAGE = "";
	// Only a getter exists, so this stays "traditional" for the whole run, unlike
	// _CURRENT_LANGUAGE, which has a setter.
	private static String _DEFAULT_LANGUAGE = "traditional";

	private static String _OBJECT_ID = "";
	private static String _EMAIL = "";
	private static String _PHONE = "";
	private static String _UID = "";
	// Starts as the literal "none" rather than empty, and TOKEN() returns that until TOKEN(String)
	// is called.
	private static String _TOKEN = "none";
	// Null until USER(JSONObject) is called.
	private static JSONObject _USER;

	public static final String LANGUAGE_VERSION_FILE_NAME = "languageVersion";	//语系版本文件名称
	public static final String LANGUAGE_KEY = "language";						//语系 key
	public static final String LANGUAGE_UI_KEY = "ui";							//UI语系 key
	public static final String LANGUAGE_TABLE_KEY = "language_table_item";		//table item 语系 key
	public static final String LANGUAGE_API_ERROR_KEY = "api_error";			//api error 语系 key

	// The setters below replace these map instances wholesale. The getters hand out the live map,
	// so entries one caller adds are seen by every other reader.
	private static HashMap<String, JSONObject> _LANGUAGE_UI_MAP = new HashMap<String, JSONObject>();		//UI语言列表
	private static HashMap<String, JSONObject> _LANGUAGE_API_ERROR_MAP = new HashMap<String, JSONObject>(); //api error语言列表
	// Two-level lookup: an outer string key selects an inner map of JSONObject values.
	private static HashMap<String, HashMap<String, JSONObject>> _LANGUAGE_TABLE_MAP = new HashMap<String, HashMap<String, JSONObject>>(); //table item语言列表

	public static final String LEARN_KEY = "learn_key";							//学习数据 key
	public static final String SIGNIN_KEY = "signin_key";						//签到记录 key
	public static final String OFFLINE_AUDIO_KEY = "offline_audio_key";			//离线音频缓存 key

	public static String API_TAG = "ApiTag";									//Api 用，网页接口凭证
	public static boolean IS_DEBUG = false;										//是否调试
	// Java default false until IS_CLEAR_CACHE(true) is called; the same holds for the two flags
	// below.
	private static boolean _IS_CLEAR_CACHE;										//是否清除缓存
	private static boolean _IS_OFFLINE;											//是否离线
	private static boolean _IS_TEST_WEB_VIEW;									//是否测试网页

	public static Activity CURRENT_ACTIVITY;									//当前 Activity
	public static ComponentName COMPONENT_NAME;									//组合名称

	public static m_ViewManager.m_ViewData NATIVE_VIEW_DATA;					//本地 ViewHolder

	public static String TEACHER_LSID = "";										//老师讲解 lsid
	public static boolean TEACHER_EXPLAIN_DONT_INIT = false;					//老师讲解是否不初始化
	public static boolean IS_CONTINUE = false;									//是否继续播放
	public static boolean IS_CLICK_WORD = false;								//是否点击单词
	public static boolean IS_FULL_SCREEN = false;								//是否全屏播放
	public static int GLOBAL_FONT_SIZE = 0;										//全局 Font 大小
	public static float GLOBAL_PLAYER_SPEED = 1f;								//全局 Player 速度
	public static boolean OFFLINE_IS_EDITED = false;							//是否编辑离线

	public static MusicBinder MUSIC_BINDER;										//播放 binder
	// Boxed Boolean, so IS_LOCAL(null) is accepted and IS_LOCAL() would then return null, and
	// unboxing that result in a condition throws NullPointerException.
	private static Boolean _IS_LOCAL = false;									//是否本地播放

	/**
	 * 获取唯一不重复id
	 * @param ctx Activity
	 * @return String
	 */
	public static String UUID(Activity ctx)
	{
		// Three tiers: the static cache, then the stored value, then a fresh random id. On a new
		// install the first call generates a 36-character string in UUID.toString() form and saves
		// it. Later calls in the same process return the cached value without touching storage.
		if(GlobalData._UUID.isEmpty())
		{
			// ctx is used only on this path; once the id is cached, later calls ignore it.
			GlobalData._UUID = ApplicationState.getInstance(ctx).loadData("uuid");
			if(GlobalData._UUID.isEmpty())
			{
				// A random UUID; saving it at once lets the same id survive process restarts while
				// the stored value remains.
				GlobalData._UUID = UUID.randomUUID().toString();
				ApplicationState.getInstance(ctx).saveData("uuid", GlobalData._UUID);
			}
		}
		return GlobalData._UUID;
	}

	public static String COUNTRY_CODE()
	{
		return GlobalData._COUNTRY_CODE;
	}
	public static void COUNTRY_CODE(String country_code)
	{
		GlobalData._COUNTRY_CODE = country_code;
	}

	public static String CURRENT_LANGUAGE()
	{
		return GlobalData._CURRENT_LANGUAGE;
	}
	public static void CURRENT_LANGUAGE(String current_language)
	{
		GlobalData._CURRENT_LANGUAGE = current_language;
	}
	public static String DEFAULT_LANGUAGE()
	{
		return GlobalData._DEFAULT_LANGUAGE;
	}
	public static String OBJECT_ID()
	{
		return GlobalData._OBJECT_ID;
	}
	public static void OBJECT_ID(String _OBJECT_ID)
	{
		GlobalData._OBJECT_ID = _OBJECT_ID;
	}
	public static String EMAIL()
	{
		return GlobalData._EMAIL;
	}
	public static void EMAIL(String _EMAIL)
	{
		GlobalData._EMAIL = _EMAIL;
	}
	public static String PHONE()
	{
		return GlobalData._PHONE;
	}
	public static void PHONE(String _PHONE)
	{
		GlobalData._PHONE = _PHONE;
	}
	public static String UID()
	{
		return GlobalData._UID;
	}
	public static void UID(String _UID)
	{
		GlobalData._UID = _UID;
	}

	public static void IS_CLEAR_CACHE(boolean clear)
	{
		_IS_CLEAR_CACHE = clear;
	}
	public static boolean IS_CLEAR_CACHE()
	{
		return _IS_CLEAR_CACHE;
	}

	public static Boolean IS_LOCAL()
	{
		return _IS_LOCAL;
	}
	public static void IS_LOCAL(Boolean isLocal)
	{
		_IS_LOCAL = isLocal;
	}

	public static void IS_OFFLINE(boolean isOffline)
	{
		_IS_OFFLINE = isOffline;
	}
	public static boolean IS_OFFLINE()
	{
		return _IS_OFFLINE;
	}

	public static void IS_TEST_WEB_VIEW(boolean isTestWebView)
	{
		_IS_TEST_WEB_VIEW = isTestWebView;
	}
	public static boolean IS_TEST_WEB_VIEW()
	{
		return _IS_TEST_WEB_VIEW;
	}

	public static HashMap<String, JSONObject> LANGUAGE_API_ERROR_MAP()
	{
		return _LANGUAGE_API_ERROR_MAP;
	}
	public static void LANGUAGE_API_ERROR_MAP(HashMap<String, JSONObject> LANGUAGE_API_ERROR_MAP)
	{
		// Replaces the reference, not the contents, so anyone holding the map from an earlier
		// getter call keeps reading the old one.
		GlobalData._LANGUAGE_API_ERROR_MAP = LANGUAGE_API_ERROR_MAP;
	}
	public static HashMap<String, HashMap<String, JSONObject>> LANGUAGE_TABLE_MAP()
	{
		return _LANGUAGE_TABLE_MAP;
	}
	public static void LANGUAGE_TABLE_MAP(HashMap<String, HashMap<String, JSONObject>> LANGUAGE_TABLE_MAP)
	{
		GlobalData._LANGUAGE_TABLE_MAP = LANGUAGE_TABLE_MAP;
	}
	public static HashMap<String, JSONObject> LANGUAGE_UI_MAP()
	{
		return _LANGUAGE_UI_MAP;
	}
	public static void LANGUAGE_UI_MAP(HashMap<String, JSONObject> LANGUAGE_UI_MAP)
	{
		GlobalData._LANGUAGE_UI_MAP = LANGUAGE_UI_MAP;
	}

	public static String TOKEN()
	{
		return _TOKEN;
	}
	public static void TOKEN(String token)
	{
		_TOKEN = token;
	}
	public static JSONObject USER()
	{
		return _USER;
	}
	public static void USER(JSONObject user)
	{
		_USER = user;
	}
	public static String WEB_VIEW_SCHEME()
	{
		return _WEB_VIEW_SCHEME;
	}
	public static void WEB_VIEW_SCHEME(String webScheme)
	{
		_WEB_VIEW_SCHEME = webScheme;
	}
}
