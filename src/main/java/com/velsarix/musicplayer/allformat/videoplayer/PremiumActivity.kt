/*
 * Shows a premium upsell screen that starts Google Play billing and lets the user subscribe,
 * continue or cancel. BillingProcessor is created in onCreate with this activity as its handler;
 * onBillingInitialized then enables purchases and records an existing purchase whose product id
 * equals the package name, the same id used for subscribing and restoring. A purchase or restore
 * saves the purchase and replaces the task with HomeActivity. Cancel, Continue and back (once
 * enabled after 5000 ms) all open HomeActivity and, for unpurchased online users, hand that intent
 * to an interstitial chosen by sp.intersType(id).
 */
package com.velsarix.musicplayer.allformat.videoplayer

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.anjlab.android.iab.v3.BillingProcessor
import com.anjlab.android.iab.v3.TransactionDetails
import com.velsarix.musicplayer.allformat.videoplayer.utils.InterstitialAd
import com.velsarix.musicplayer.allformat.videoplayer.utils.SharedPrefUtils
import com.velsarix.musicplayer.allformat.videoplayer.utils.Util

class PremiumActivity : AppCompatActivity(),View.OnClickListener, BillingProcessor.IBillingHandler {

    /**
     * Becomes true only in onBillingInitialized; until then the upgrade button just shows a toast.
     */
    var readyToPurchase = false
    var bp: BillingProcessor? = null
    private lateinit var sp: SharedPrefUtils
    /**
     * Holds the "from" extra; a missing extra becomes the string "null" through toString, which
     * matches neither "splash" nor "home".
     */
    var isSpalsh="";
    /**
     * Set true by the delayed block in onCreate; until then onBackPressed does nothing, not even
     * call super.
     */
    var isBack=false
    /**
     * The preference key passed to sp.intersType to pick the interstitial; a "splash" origin swaps
     * it to the splash key.
     */
    var id="is_admob_premium_inters"
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_premium)
        isSpalsh= intent.getStringExtra("from").toString()
        if (isSpalsh=="splash"){
            id="is_admob_splash_premium_inters"
        }

        this.findViewById<View>(R.id.btnContinue).setOnClickListener(this)
        this.findViewById<View>(R.id.upgradePremiumBtn).setOnClickListener(this)
        this.findViewById<View>(R.id.cancelBtn).setOnClickListener(this)
        sp= SharedPrefUtils(this)
        // This activity is passed as the handler, so the billing callbacks below arrive here.
        bp = BillingProcessor.newBillingProcessor(
            this,
            getString(R.string.licenseKey),
            this
        )
        bp?.initialize()
        // Both exit controls start hidden and are handed to ShowButtonsRunnable after 5000 ms.
        this.findViewById<ImageView>(R.id.cancelBtn).visibility = View.INVISIBLE
        this.findViewById<Button>(R.id.btnContinue).visibility = View.INVISIBLE
        Handler(Looper.myLooper()!!).postDelayed({
            ShowButtonsRunnable(findViewById(R.id.cancelBtn), findViewById<Button>(R.id.btnContinue)).run()
            this.isBack=true
        }, 5000)

    }

    override fun onBillingInitialized() {
        readyToPurchase = true
        // The product id checked is the package name, the same id that subscribe and
        // onPurchaseHistoryRestored use.
        if (bp!!.isPurchased(packageName)) {
            sp.savePurchase(true,packageName)
        }
    }

    override fun onClick(view: View?) {
        if (view != null && (view.id==R.id.cancelBtn)) {
            this.findViewById<ImageView>(R.id.cancelBtn).setColorFilter(R.color.black_overlay)
            val first = Intent(this, HomeActivity::class.java)
            first.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            // Only a "home" origin adds the isSetting extra; otherwise the same HomeActivity
            // intent is started without it.
            if (isSpalsh=="home"){
                first.putExtra("isSetting",true)
                startActivity(first)
                finish()
            }else{
                startActivity(first)
                finish()
            }
            // The activity is already finishing here, and the same intent is passed on to the
            // interstitial call.
            if (!sp.isPurchasedProduct()){
                val util= Util()
                if (util.isOnline(applicationContext)){
                    val inter= InterstitialAd()
                    // Types 1 and 2 set a network priority before showing; 3 and 4 call the close
                    // variants directly; any other value shows no interstitial.
                    when(sp.intersType(id)){
                        1-> {
                            inter.setPriority("admob")
                            inter.adMobShow(this, first)
                        }
                        2 -> {
                            inter.setPriority("fb")
                            inter.showFbCloseOnly(this, first)
                        }
                        3-> inter.adMobShowClose(this,first)
                        4-> inter.showFbClose(this,first)
                    }
                }
            }

        }else  if (view != null && (view.id==R.id.upgradePremiumBtn)) {
            if (bp != null) {
                // A null processor and a not-yet-initialized one show the same toast, so a tap
                // before setup finishes does nothing else.
                if (!readyToPurchase) {
                    Toast.makeText(this, "Billing not initialized. Please try after a few seconds ...", Toast.LENGTH_SHORT).show()
                    return
                }
                // Starts a subscription flow, not a one-time purchase, using the package name as
                // the product id.
                bp!!.subscribe(this, packageName)
            }else{
                Toast.makeText(this, "Billing not initialized. Please try after a few seconds ...", Toast.LENGTH_SHORT).show()
            }
        }else if (view != null && (view.id==R.id.btnContinue)) {
            // Continue takes the same route as cancel, just without tinting the cancel icon.
            val first = Intent(this, HomeActivity::class.java)
            first.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            if (isSpalsh=="home"){
                first.putExtra("isSetting",true)
                startActivity(first)
                finish()
            }else{
                startActivity(first)
                finish()
            }

            if (!sp.isPurchasedProduct()){
                val util= Util()
                if (util.isOnline(applicationContext)){
                    val inter= InterstitialAd()
                    when(sp.intersType(id)){
                        1-> {
                            inter.setPriority("admob")
                            inter.adMobShow(this, first)
                        }
                        2 -> {
                            inter.setPriority("fb")
                            inter.showFbCloseOnly(this, first)
                        }
                        3-> inter.adMobShowClose(this,first)
                        4-> inter.showFbClose(this,first)
                    }
                }
            }
        }
    }

    override fun onBackPressed() {
        // Back is ignored until isBack turns true after 5000 ms; after that it behaves like
        // Continue.
        if (isBack){
            val first = Intent(this, HomeActivity::class.java)
            first.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            if (isSpalsh=="home"){
                first.putExtra("isSetting",true)
                startActivity(first)
                finish()
            }else{
                startActivity(first)
                finish()
            }

            if (!sp.isPurchasedProduct()){
                val util= Util()
                if (util.isOnline(applicationContext)){
                    val inter= InterstitialAd()
                    when(sp.intersType(id)){
                        1-> {
                            inter.setPriority("admob")
                            inter.adMobShow(this, first)
                        }
                        2 -> {
                            inter.setPriority("fb")
                            inter.showFbCloseOnly(this, first)
                        }
                        3-> inter.adMobShowClose(this,first)
                        4-> inter.showFbClose(this,first)
                    }
                }
            }

        }
    }

    override fun onProductPurchased(productId: String, details: TransactionDetails?) {
        // Saves the productId from the callback, whereas onBillingInitialized and the restore path
        // save packageName.
        sp.savePurchase(true,productId)
        val intent = Intent(this,HomeActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(intent)
        finish()


    }

    override fun onPurchaseHistoryRestored() {
        if(bp!=null){
            if (bp!!.listOwnedProducts()!=null){
                // Only an owned product whose id equals the package name counts; a match saves the
                // purchase and replaces the task with HomeActivity.
                for (sku in bp!!.listOwnedProducts()) {
                    Log.v("fddf", sku)
                    if (sku==packageName){
                        sp.savePurchase(true,packageName)

                        val intent= Intent(this,HomeActivity::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        startActivity(intent)
                        finish()

                    }

                }

            }
        }
    }

    /**
     * Billing errors are ignored, so readyToPurchase stays as it was and the screen remains open.
     */
    override fun onBillingError(errorCode: Int, error: Throwable?) {

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results the billing processor recognizes are consumed here; any other result goes to the
        // default handling.
        if (!bp!!.handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data)
    }
}
