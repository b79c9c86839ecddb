/*
 * Handles the WeChat SDK result of a login request: onCreate passes the launching intent to the
 * SDK, which calls onResp. A successful auth code is rebroadcast within the app, a failure shows a
 * toast, and the activity closes.
 */
package me.jalnerel.jalnerel.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Toast

import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.nanoleafclient.WeChatClient

class WXEntryActivity : Activity(), IWXAPIEventHandler {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val api = WXAPIFactory.createWXAPI(this, WeChatClient.APP_ID_LOGIN, true)
        api.handleIntent(intent, this)
    }

    override fun onResp(baseResp: BaseResp?) {
        if (baseResp?.errCode == BaseResp.ErrCode.ERR_OK) {
            // The cast treats every successful response as a SendAuth response carrying the login
            // code.
            var code = ( baseResp as SendAuth.Resp).code
            Intent().apply {
                action = "WECHAT_AUTH"
                // Setting the package limits delivery of the code to receivers inside this app.
                setPackage(packageName)
                putExtra("WECHAT_AUTH", code)
            }.also {
                sendBroadcast(it)
            }
        } else {
            Toast.makeText(this, getString(R.string.authenticationFailed), Toast.LENGTH_SHORT).show()
        }
        // Runs on both branches, so the activity never stays on screen.
        finish()
    }

    override fun onReq(baseReq: BaseReq) {
    }

}
