/*
 * Wraps the WeChat Open SDK calls the app makes: registering the login app ID, opening a mini
 * program, starting a login authorization and checking whether WeChat is installed. Each sending
 * method builds its request and sends it through a new API instance made from the matching app ID,
 * so the calls share only the constants. None of the sending methods calls registerWeChat itself.
 */
package me.jalnerel.jalnerel.nanoleafclient

import android.content.Context
import android.content.pm.PackageManager
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.WXAPIFactory

object WeChatClient {
    private const val MINI_PROGRAM_USERNAME = "YOUR_MINI_PROGRAM_USERNAME"
    private const val APP_ID_MINIPROGRAM = "YOUR_MINI_PROGRAM_APP_ID"
    const val WECHAT_AUTH = "WECHAT_AUTH"
    private const val WECHAT_PACKAGE_NAME = "com.tencent.mm"

    val APP_ID_LOGIN: String
        get() = "YOUR_LOGIN_APP_ID"

    fun registerWeChat(context: Context) {
        // The third argument asks the SDK to check the app signature.
        val api = WXAPIFactory.createWXAPI(context, APP_ID_LOGIN, true)
        api.registerApp(APP_ID_LOGIN)

        val miniProgramApi = WXAPIFactory.createWXAPI(context, APP_ID_MINIPROGRAM, true)
    }

    fun launchMiniProgram(context: Context) {
        val req = WXLaunchMiniProgram.Req()
        req.userName = MINI_PROGRAM_USERNAME // 填小程序原始id
        req.path = ""                  // 拉起小程序页面的可带参路径，不填默认拉起小程序首页
        req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE// 可选打开 开发版，体验版和正式版

        val api = WXAPIFactory.createWXAPI(context, APP_ID_MINIPROGRAM, true)
        api.sendReq(req)
    }

    fun launchLoginAuth(context: Context) {
        val req = SendAuth.Req()
        // This scope asks for the user's profile information, not only a silent login.
        req.scope = "snsapi_userinfo"
        // WeChat returns this state value in the authorization response, so the reply can be
        // matched to this request.
        req.state = "jalnerel"
        val api = WXAPIFactory.createWXAPI(context, APP_ID_LOGIN, true)
        api.sendReq(req)
    }

    /**
     * Returns false only when the package lookup throws NameNotFoundException; if packageManager
     * is null, the lookup is skipped and the method still returns true.
     */
    fun checkWeChatInstalled(context: Context): Boolean {
        return try {
            context.packageManager?.getPackageInfo(
                    WECHAT_PACKAGE_NAME,
                    0
            )

            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }
}
