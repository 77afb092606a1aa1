/*
 * Keeps app settings and ad configuration in one private SharedPreferences file and answers
 * lookups against it. saveRemoteConfig copies ad unit ids, timing values and per-screen placement
 * codes from a fetched FirebaseRemoteConfig into local keys. When isPlayStore is false it blanks
 * those ids and codes instead, though it still copies the timing values. The getters read the same
 * keys, so callers do not go back to Remote Config. getAdTypeIntrs and getAdType turn an integer
 * screen code into a stored string and then into a small integer ad type. Until saveRemoteConfig
 * has run, every getter returns its default.
 */
package com.velsarix.musicplayer.allformat.videoplayer.utils

import android.content.Context
import android.content.SharedPreferences

import com.google.firebase.remoteconfig.FirebaseRemoteConfig

/**
 * Each instance opens the preferences file by a fixed name at construction, so every instance
 * created in the same process reads and writes the same stored data.
 */
class SharedPrefUtils(private val context: Context) {
    /**
     * MODE_PRIVATE limits the file to this app, and every method below goes through this single
     * handle.
     */
    private var sp: SharedPreferences  =context.getSharedPreferences("TubeItprefs", Context.MODE_PRIVATE)


    /**
     * Stores the flag that getIntro reads back; getIntro reports false until this has been called
     * with true.
     */
    fun saveIntro(isIntro:Boolean){
        val editor = sp.edit()
        editor.putBoolean("intro",isIntro)
        editor.apply()
    }

    /**
     * Writes the parameter under "premium", the key that getPremium reads.
     */
    fun savePremium(isIntro:Boolean){
        val editor = sp.edit()
        editor.putBoolean("premium",isIntro)
        editor.apply()
    }

    /**
     * Replaces the stored total rather than adding to it; getPoints returns 0 until this has been
     * called.
     */
    fun savePointsWon(point:Int){
        val editor = sp.edit()
        editor.putInt("points",point)
        editor.apply()
        // apply() updates the in-memory value at once and writes to disk in the background;
        // commit() then writes synchronously on the calling thread, and its boolean result is not
        // checked.
        editor.commit()
    }

    fun getPremium():Boolean{
        return sp.getBoolean("premium",false)
    }

    fun getPoints():Int{
        return sp.getInt("points",0)
    }



    /**
     * Returns the value saveRemoteConfig parsed from "onbackinterstime", or 1000 before anything
     * is saved, the same number saveRemoteConfig stores when parsing fails.
     */
    fun getBackPressedTime():Long{
        return sp.getLong("onbackinterstime",1000)
    }


    /**
     * Reads any string key by name, for example "admobintersid" as written by saveRemoteConfig,
     * and returns the default given here when that key was never written.
     */
    fun getId(name:String):String?{
        return sp.getString(name,"")
    }



    /**
     * Every put goes into one editor and is written in one batch at the end. The three numeric
     * timing keys get identical parse-or-1000 handling in both branches; only the string ids and
     * placement codes differ between them.
     */
    fun saveRemoteConfig(remoteConfig: FirebaseRemoteConfig, isPlayStore: Boolean){
        val editor = sp.edit()

        if (isPlayStore) {
            editor.putString("openadid",remoteConfig.getString("openadid"))
            editor.putString("admobappid",remoteConfig.getString("admobappid"))
            editor.putString("admobnativeid",remoteConfig.getString("admobnativeid"))
            editor.putString("admobintersid",remoteConfig.getString("admobintersid"))
            editor.putString("admobinterssplashid",remoteConfig.getString("admobinterssplashid"))
            editor.putString("fbnativeid",remoteConfig.getString("fbnativeid"))
            editor.putString("fbintersid",remoteConfig.getString("fbintersid"))

            // A value such as "1500" is stored as 1500L. A value that toLong() cannot parse, like
            // "1.5" or "abc", throws NumberFormatException and the catch stores 1000; an empty
            // value skips the parse and also stores 1000.
            if (remoteConfig.getString("splashinterstime").isNotEmpty()) {
                try {
                    val p = remoteConfig.getString("splashinterstime")
                    editor.putLong("splashinterstime",p.toLong())
                }catch (e:Exception){
                    editor.putLong("splashinterstime",1000)
                }
            } else {
                editor.putLong("splashinterstime",1000)
            }


            // Same parse-or-1000 rule; this is the key getBackPressedTime reads.
            if (remoteConfig.getString("onbackinterstime").isNotEmpty()) {
                try {
                    val p = remoteConfig.getString("onbackinterstime")
                    editor.putLong("onbackinterstime",p.toLong())
                }catch (e:Exception){
                    editor.putLong("onbackinterstime",1000)
                }
            } else {
                editor.putLong("onbackinterstime",1000)
            }

            // Same parse-or-1000 rule, applied to "castingtime".
            if (remoteConfig.getString("castingtime").isNotEmpty()) {
                try {
                    val p = remoteConfig.getString("castingtime")
                    editor.putLong("castingtime",p.toLong())
                }catch (e:Exception){
                    editor.putLong("castingtime",1000)
                }

            } else {
                editor.putLong("castingtime",1000)
            }


            editor.putString("admobsplash",remoteConfig.getString("admobsplash"))
            editor.putString("admobpermission",remoteConfig.getString("admobpermission"))
            editor.putString("admobnativedashboard",remoteConfig.getString("admobnativedashboard"))
            editor.putString("admobnativeshare",remoteConfig.getString("admobnativeshare"))
            editor.putString("admobnativeexit",remoteConfig.getString("admobnativeexit"))

            // The remote keys here are stored under different local names; for example
            // "isadmobsplashinters" becomes "is_admob_splash_inters". getAdTypeIntrs reads only
            // the local names, so each remote/local pair must be changed together.
            editor.putString("is_admob_splash_inters",remoteConfig.getString("isadmobsplashinters"))
            editor.putString("is_admob_splash_premium_inters",remoteConfig.getString("isadmobsplashpremiuminters"))
            editor.putString("is_admob_music_tab_inters",remoteConfig.getString("isadmobmusictabinters"))
            editor.putString("is_admob_movie_tab_inters",remoteConfig.getString("isadmobmovietabinters"))
            editor.putString("is_admob_setting_tab_inters",remoteConfig.getString("isadmobsettingtabinters"))
            editor.putString("is_admob_home_tab_inters",remoteConfig.getString("isadmobhometabinters"))
            editor.putString("is_admob_dashboard_tabs_back_inters",remoteConfig.getString("isadmobbackpressfromactivityinters"))
            editor.putString("is_admob_video_player_inters",remoteConfig.getString("isadmobvideoplayerinters"))
            editor.putString("is_admob_video_player_back_inters",remoteConfig.getString("isadmobvideoplayerbackpressinters"))
            editor.putString("is_admob_folder_inters",remoteConfig.getString("isadmobonclickfolderinters"))
            editor.putString("is_admob_folder_back_inters",remoteConfig.getString("isadmobfolderbackinters"))
            editor.putString("is_admob_search_video_inters",remoteConfig.getString("isadmobsearchvideobackpressinters"))
            editor.putString("is_admob_casting_inters",remoteConfig.getString("isadmobonclickcastinginters"))
            editor.putString("is_admob_casting_skip_inters",remoteConfig.getString("isadmobcastingcontinueskipinters"))
            editor.putString("is_admob_notification_inters",remoteConfig.getString("isadmobnotificationbackpressinters"))
            editor.putString("is_admob_movie_inters",remoteConfig.getString("isadmobmovieinters"))
            editor.putString("is_admob_movie_back_inters",remoteConfig.getString("isadmobmoviebackinters"))
            editor.putString("is_admob_youtube_player_inters",remoteConfig.getString("isadmobyoutubeplayerinters"))
            editor.putString("is_admob_premium_inters",remoteConfig.getString("isadmobpremiumbackpressinters"))
            editor.putString("is_admob_share_inters",remoteConfig.getString("isadmobshareinters"))
            editor.putString("is_admob_exit_inters",remoteConfig.getString("isadmobexitinters"))
            editor.putString("is_admob_music_player_back_inters",remoteConfig.getString("isadmobmusicplayerbackinters"))

            // Stored as raw strings and returned unchanged by isSplashNativeCtr and isNativeCtr.
            editor.putString("fbnativectrsplash",remoteConfig.getString("fbnativectrsplash"))
            editor.putString("fbnativectr",remoteConfig.getString("fbnativectr"))

            // isOpenAd treats only the exact string "true" as enabled.
            editor.putString("isopenad",remoteConfig.getString("isopenad"))


        } else {
            // Without the store flag each id is overwritten here, replacing whatever an earlier
            // call stored, while the timing values below are still taken from the remote config.
            editor.putString("openadid","")
            editor.putString("admobappid","")
            editor.putString("admobnativeid","")
            editor.putString("admobintersid","")
            editor.putString("admobinterssplashid","")
            editor.putString("fbnativeid","")
            editor.putString("fbintersid","")

            if (remoteConfig.getString("splashinterstime").isNotEmpty()) {
                try {
                    val p = remoteConfig.getString("splashinterstime")
                    editor.putLong("splashinterstime",p.toLong())
                }catch (e:Exception){
                    editor.putLong("splashinterstime",1000)
                }
            } else {
                editor.putLong("splashinterstime",1000)
            }


            if (remoteConfig.getString("onbackinterstime").isNotEmpty()) {
                try {
                    val p = remoteConfig.getString("onbackinterstime")
                    editor.putLong("onbackinterstime",p.toLong())
                }catch (e:Exception){
                    editor.putLong("onbackinterstime",1000)
                }
            } else {
                editor.putLong("onbackinterstime",1000)
            }

            if (remoteConfig.getString("castingtime").isNotEmpty()) {
                try {
                    val p = remoteConfig.getString("castingtime")
                    editor.putLong("castingtime",p.toLong())
                }catch (e:Exception){
                    editor.putLong("castingtime",1000)
                }

            } else {
                editor.putLong("castingtime",1000)
            }

            // Blanked placement codes match none of the strings that getAdType and intersType
            // compare against, so the screens that read them resolve to 0.
            editor.putString("admobnativedashboard","")
            editor.putString("admobnativeshare","")
            editor.putString("admobintro","")
            editor.putString("admobsplash","")
            editor.putString("admobpermission","")
            editor.putString("admobnativeexit","")
            editor.putString("isopenad","")

            editor.putString("fbnativectrsplash","")
            editor.putString("fbnativectr","")
            editor.putString("is_admob_folder_inters","")
            editor.putString("is_admob_search_video_inters","")
            editor.putString("is_admob_home_tab_inters","")
            editor.putString("is_admob_movie_tab_inters","")
            editor.putString("is_admob_music_tab_inters","")
            editor.putString("is_admob_setting_tab_inters","")
            editor.putString("is_admob_movie_inters","")
            editor.putString("is_admob_movie_back_inters","")
            editor.putString("is_admob_premium_inters","")
            editor.putString("is_admob_premium_back_inters","")
            editor.putString("is_admob_casting_inters","")
            editor.putString("is_admob_casting_skip_inters","")
            editor.putString("is_admob_exit_inters","")
            editor.putString("is_admob_share_inters","")
            editor.putString("is_admob_music_player_back_inters","")
            editor.putString("is_admob_youtube_player_inters","")
            editor.putString("is_admob_video_player_inters","")
            editor.putString("is_admob_video_player_back_inters","")
            editor.putString("is_admob_casting_help_dialog_inters","")
            editor.putString("is_admob_dashboard_tabs_back_inters","")
            editor.putString("is_admob_notification_inters","")
            editor.putString("is_admob_splash_inters","")
            editor.putString("is_admob_splash_premium_inters","")
            editor.putString("is_admob_folder_back_inters","")
        }
        // Both calls act on the same editor; the commit() that follows apply() runs synchronously
        // on the calling thread.
        editor.apply()
        editor.commit()
    }

    /**
     * Returns the stored string unchanged and leaves its meaning to the caller.
     */
    fun isSplashNativeCtr():String?{
        return sp.getString("fbnativectrsplash","")
    }

    fun isNativeCtr():String?{
        return sp.getString("fbnativectr","")
    }

    /**
     * Stores the flag that getNotification reads.
     */
    fun saveNoti(isNoti:Boolean){
        val editor = sp.edit()
        editor.putBoolean("notification",isNoti)
        editor.apply()
        editor.commit()
    }



    /**
     * The flag and the product id go through one editor, so they are written in the same batch.
     */
    fun savePurchase(isNoti:Boolean, productId:String){
        val editor = sp.edit()
        editor.putBoolean("ispurchased",isNoti)
        editor.putString("productid",productId)
        editor.apply()
        editor.commit()
    }

    /**
     * The comparison is exact and case-sensitive: "TRUE", "1" or a missing key all give false.
     */
    fun isOpenAd():Boolean{
        return sp.getString("isopenad","")=="true"
    }

    fun isPurchasedProduct():Boolean{
        return sp.getBoolean("ispurchased",false)
    }

    /**
     * Unlike the other boolean getters, this defaults to true, so notifications count as on until
     * saveNoti(false) is stored.
     */
    fun getNotification():Boolean{
        return sp.getBoolean("notification",true)
    }


    fun getIntro():Boolean{
        return sp.getBoolean("intro",false)
    }


    /**
     * Each screen code selects one local key, and intersType converts that key's stored string.
     * The codes in these checks are all distinct, so at most one branch assigns. For example,
     * screen 23 reads "is_admob_home_tab_inters", and a stored "am" returns 3. A code that is not
     * listed, such as 5, keeps the initial 0.
     */
    fun getAdTypeIntrs(screen:Int):Int {
        var adType = 0
        if (screen==15){
            adType = intersType("is_admob_folder_inters")
        }
        if (screen==22){
            adType = intersType("is_admob_search_video_inters")
        }
        if (screen==23){
            adType = intersType("is_admob_home_tab_inters")
        }
        if (screen==24){
            adType = intersType("is_admob_music_tab_inters")
        }
        if (screen==25){
            adType = intersType("is_admob_movie_tab_inters")
        }
        if (screen==26){
            adType = intersType("is_admob_setting_tab_inters")
        }
        if (screen==27){
            adType = intersType("is_admob_movie_inters")
        }
        if (screen==28){
            adType = intersType("is_admob_movie_back_inters")
        }
        if (screen==34){
            adType = intersType("is_admob_premium_inters")
        }
        if (screen==29){
            adType = intersType("is_admob_splash_premium_inters")
        }

        if (screen==30){
            adType = intersType("is_admob_premium_back_inters")
        }

        if (screen==31){
            adType = intersType("is_admob_casting_inters")
        }
        if (screen==32){
            adType = intersType("is_admob_casting_skip_inters")
        }
        if (screen==20){
            adType = intersType("is_admob_exit_inters")
        }
        if (screen==18){
            adType = intersType("is_admob_share_inters")
        }
        if (screen==33){
            adType = intersType("is_admob_music_player_back_inters")
        }
        if (screen==17){
            adType = intersType("is_admob_youtube_player_inters")
        }
        if (screen==16){
            adType = intersType("is_admob_video_player_inters")
        }
        if (screen==100){
            adType = intersType("is_admob_video_player_back_inters")
        }
        if (screen==99){
            adType = intersType("is_admob_casting_help_dialog_inters")
        }
        if (screen==7){
            adType = intersType("is_admob_dashboard_tabs_back_inters")
        }
        if (screen==12){
            adType = intersType("is_admob_notification_inters")
        }
        if (screen==21){
            adType = intersType("is_admob_splash_inters")
        }
        if (screen==35){
            adType = intersType("is_admob_folder_back_inters")
        }
        return adType
    }

    /**
     * Maps "pam" to 1, "pfb" to 2, "am" to 3 and "fb" to 4, with case-sensitive matching. Any
     * other value, such as "AM", gives 0, and so does a key that was never written. These numbers
     * differ from getAdType's, where "am" is 1 and "fb" is 2.
     */
    fun intersType(name: String):Int{
        return when (sp.getString(name, "")) {
            "pam" -> {
                1
            }
            "pfb" -> {
                2
            }
            "am" -> {
                3
            }
            "fb" -> {
                4
            }
            else -> {
                0
            }
        }
    }

    // 1 = AdMob ("am"), 2 = Facebook ("fb"), 0 = none
    fun getAdType(screen:Int):Int {
        // Screens 1, 3, 9, 10 and 11 start at 0 and become 1 or 2 only on an exact "am" or "fb"
        // match. Any other screen code returns 0.
        var adType = 0
        if (screen==1){
            adType = 0
            if (sp.getString("admobnativeexit", "") == "am") adType = 1 else if (sp.getString(
                    "admobnativeexit",
                    ""
                ) == "fb"
            ) adType = 2
        }

        // Screen 2 starts at 1, but the try reassigns it to 1 for "am", 2 for "fb" and 0
        // otherwise. The initial 1 is only returned if the read throws, such as a
        // ClassCastException when the key holds a non-string value.
        if (screen==2){
            adType = 1
            try {
                if (sp.getString("admobnativedashboard", "") == "am") adType = 1 else if (sp.getString(
                        "admobnativedashboard",
                        ""
                    ) == "fb"
                ) adType = 2 else adType = 0
            }catch (ignored:Exception){}
        }

        if (screen==3){
            adType = 0
            if (sp.getString("admobnativeshare", "") == "am") adType = 1 else if (sp.getString(
                    "admobnativeshare",
                    ""
                ) == "fb"
            ) adType = 2
        }

        if (screen==9){
            adType = 0
            if (sp.getString("admobintro", "") == "am") adType = 1 else if (sp.getString(
                    "admobintro",
                    ""
                ) == "fb"
            ) adType = 2
        }

        if (screen==10){
            adType = 0
            if (sp.getString("admobpermission", "") == "am") adType = 1 else if (sp.getString(
                    "admobpermission",
                    ""
                ) == "fb"
            ) adType = 2
        }

        if (screen==11){
            adType = 0
            if (sp.getString("admobsplash", "") == "am") adType = 1 else if (sp.getString(
                    "admobsplash",
                    ""
                ) == "fb"
            ) adType = 2
        }
        return adType
    }

    /**
     * Returns false when "adexit" has never been written.
     */
    fun isExitDialogueAdEnabled():Boolean{
        return sp.getBoolean("adexit",false)
    }
}
