/*
 * Turns incoming Firebase Cloud Messaging data messages into custom-layout notifications.
 * onMessageReceived passes each message with a "title" to sendNotificationData, which reads its
 * data keys and builds the tap intent. For that intent it runs getQueryMap and isPackageInstalled
 * over "app_url". It then downloads the icon and feature images through getBitmapFromUrl and fills
 * a RemoteViews layout. Finally it posts the result on the default channel, creating that channel
 * first on Android 8.0 and above.
 */
package com.velsarix.musicplayer.allformat.videoplayer.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.view.View
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.velsarix.musicplayer.allformat.videoplayer.MainActivity
import com.velsarix.musicplayer.allformat.videoplayer.R

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.URL
import java.net.URLConnection

/**
 * A data message is shown only when it carries a "title" key, and each one becomes its own
 * notification.
 */
class MyFirebaseMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // Messages without "title" in their data map are dropped here, with nothing posted.
        if (remoteMessage.data["title"] != null) {
            val appName =  getString(R.string.app_name)
            sendNotificationData(remoteMessage.data["title"]?:appName, remoteMessage.data["body"].toString(),remoteMessage)
        }
    }
    override fun onNewToken(token: String) {
        sendRegistrationToServer(token)
    }
    private fun getBitmapFromUrl(imageUrl: String?): Bitmap? {
        return try {
            // Any IOException, including a MalformedURLException from a bad URL, ends in the catch
            // and yields null, so callers must accept a missing bitmap.
            val url = URL(imageUrl)
            val connection: URLConnection = url.openConnection()
            val inputstream: InputStream = connection.getInputStream()
            val stream = BufferedInputStream(inputstream, 8192)
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(1024)
            // Copies the whole response into memory in chunks of up to 1024 bytes, then decodes
            // it. The download blocks until the stream ends, so the caller's notification waits
            // for it.
            while (true) {
                val read = stream.read(buffer)
                // read returns -1 only at end of stream; any other count, even 0, is written out.
                if (read == -1) {
                    break
                }
                output.write(buffer, 0, read)
            }
            output.close()
            stream.close()
            val bytes = output.toByteArray()
            // decodeByteArray returns null when the bytes are not a decodable image, so a
            // reachable non-image URL also gives null.
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        } catch (e: IOException) {
            null
        }
    }
    private fun isPackageInstalled(packagename: String, packageManager: PackageManager): Boolean {
        return try {
            // Only whether the lookup throws matters; the returned info is not used.
            packageManager.getPackageInfo(packagename, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }
    /**
     * Parses the text after the first "?" as key=value pairs split on "&", e.g. "x?id=a.b&hl=en"
     * gives {id=a.b, hl=en}. With no "?", the map is empty; a key without "=" maps to "".
     */
    private fun getQueryMap(query: String): Map<String,String> {
        val params : MutableMap<String,String> = HashMap()
            // Only the text between the first and second "?" is read, so "a?x=1?y=2" gives {x=1}.
            val urlParts = query.split("\\?".toRegex())
            if (urlParts.size >1){
                val queryString = urlParts[1]
                for (param in queryString.split("&".toRegex())){
                    val key = param.split("=".toRegex())[0]
                    // Only the piece after the first "=" is kept, so "k=a=b" maps k to "a", and a
                    // repeated key keeps its last value.
                    val value = param.split("=".toRegex()).getOrElse(1) { "" }
                    params[key] = value
                }
            }
        return params
    }
    //Show Simple Notification With Image
    private fun sendNotification(title: String, messageBody: String,image : String?) {
        // The low 32 bits of the clock give each call a fresh ID, so a new notification does not
        // replace an earlier one.
        val id = System.currentTimeMillis().toInt()
        val channelId = getString(R.string.default_notification_channel_id)
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        try {
            val bitmap = getBitmapFromUrl(image)
            // The downloaded image serves as the large icon, and a null bitmap leaves none. No
            // content intent is set here.
            val notification: Notification = NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_notification_icon)
                .setLargeIcon(bitmap)
                .setContentTitle(title)
                .setContentText(messageBody)
                .setSound(defaultSoundUri)
                .setOnlyAlertOnce(true)
                .setAutoCancel(true)
                .build()
            val notificationManager =
                getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            // Channels exist only from Android 8.0, and calling this again with an existing ID
            // does not add a second channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channel = NotificationChannel(
                    channelId, "Firebase TubeIt", NotificationManager.IMPORTANCE_DEFAULT
                )
                notificationManager.createNotificationChannel(channel)
            }
            notificationManager.notify(id , notification)
        } catch (e: java.lang.Exception) {
        }
    }
    //Show Custom Notification With Image
    private fun sendNotificationData(title: String, messageBody: String, remoteMessage: RemoteMessage) {
        // This ID serves as both the notification ID and the PendingIntent request code, so each
        // notification keeps its own intent.
        val id = System.currentTimeMillis().toInt()
        val icon = remoteMessage.data["icon"]
        val shortDesc = remoteMessage.data["short_desc"] ?: ""
        val longDesc = remoteMessage.data["long_desc"] ?: ""
        val feature = remoteMessage.data["feature"]
        val url = remoteMessage.data["app_url"]

        // Open the app URL instead when the app it points to is not installed
        var intent = Intent(this, MainActivity::class.java)
        // Only an "app_url" whose query has an "id" parameter is checked, e.g. "x?id=a.b" looks up
        // package a.b; any other URL leaves MainActivity as the target.
        if (url != null){
            val queryMap = getQueryMap(url)
            val appPackage = queryMap["id"]
            if (appPackage!=null){
                val isAppInstalled: Boolean = isPackageInstalled(appPackage, packageManager)
                if(!isAppInstalled){
                    intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                }
            }
        }
        // Applies to both targets: when MainActivity is already in the task, the activities above
        // it are cleared.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

        // FLAG_ONE_SHOT lets this intent fire only once.
        val pendingIntent = PendingIntent.getActivity(
            this,
            id,
            intent,
            PendingIntent.FLAG_ONE_SHOT
        )
        val channelId = getString(R.string.default_notification_channel_id)
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val contentView = RemoteViews(packageName, R.layout.custom_noti)
        // Both downloads finish before the notification is built, and either bitmap may be null,
        // which leaves its image view empty.
        val iconBitmap = getBitmapFromUrl(icon)
        val imageBitmap = getBitmapFromUrl(feature)
        contentView.setTextViewText(R.id.tv_title, title)
        contentView.setTextViewText(R.id.tv_short_desc, shortDesc)
        contentView.setTextViewText(R.id.tv_long_desc, longDesc)
        contentView.setImageViewBitmap(R.id.iv_icon, iconBitmap)
        contentView.setImageViewBitmap(R.id.iv_feature, imageBitmap)
        // Hiding the long description when it is empty lets the layout collapse that row.
        if (longDesc.isNotEmpty()){
            contentView.setViewVisibility(R.id.tv_long_desc,View.VISIBLE)
        }
        else{
            contentView.setViewVisibility(R.id.tv_long_desc,View.GONE)
        }
        // Visibility follows whether a feature URL was sent, not whether its download produced a
        // bitmap.
        if (feature!=null && feature.isNotEmpty()) {
            contentView.setViewVisibility(R.id.iv_feature,View.VISIBLE)
        } else {
            contentView.setViewVisibility(R.id.iv_feature,View.GONE)
        }
        // The same RemoteViews serves as both the collapsed and the expanded view.
        val notification: Notification = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.ic_notification_icon)
            .setCustomContentView(contentView)
            .setCustomBigContentView(contentView)
            .setSound(defaultSoundUri)
            .setOnlyAlertOnce(true)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                channelId, "Firebase TubeIt", NotificationManager.IMPORTANCE_DEFAULT
            )
            notificationManager.createNotificationChannel(channel)
        }
        notificationManager.notify(id , notification)
    }

    private fun sendRegistrationToServer(token: String) {

    }
    companion object {
        private const val TAG = "MyFirebaseMessagingService"
    }
}
