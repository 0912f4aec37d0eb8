/*
 * Runs the VPN home screen: a countdown to MainActivity.dieAt, a connect button whose image, label
 * and click action follow the service state, a notice marquee, bonus and version snackbars, and a
 * pulsing FAB. onCreateView builds HomeBinding, onViewCreated starts a one-second timer and binds
 * to the VPN service with this fragment as callback, and onDestroyView clears the binding and
 * tears the connection down. awaitConnection loads server details into the current ServerProfile
 * through fetchServerInfo and then starts the service, which reports back through
 * updateConnectionState.
 */
package com.zalmefen.ui.home

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.RemoteException
import android.view.Gravity
import android.view.LayoutInflater
import android.view.SoundEffectConstants
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.viewbinding.ViewBindings
import app.home.HomeClickListener
import home.HomeViewModel
import app.net.SvrCtrl as SeedManager
import app.account.probeConnection
import com.zalmefen.MainActivity
import com.zalmefen.R
import com.google.android.material.floatingactionbutton.FloatingActionButton
import profile.ServerProfile
import logging.Logger2
import databinding.HomeBinding
import java.nio.ByteBuffer
import java.util.NoSuchElementException
import org.json.JSONObject
import com.github.shadowsocks.Core
import vpn.VpnServices
import service.ServiceCallbacks
import service.ServiceConnector
import status.ConnectionState
import database.ProfileMessage
import datastore.ProfileRepository
import dao.MessageChannel
import app.navigation.NavigationHelper
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class HomeFragment : Fragment(), ServiceCallbacks {

    var binding: HomeBinding? = null
    /**
     * Reset in onResume and set by both snackbars; only showBonusDialog checks it, so after either
     * snackbar no further bonus snackbar appears until the next resume.
     */
    private var dialogShown = false
    /**
     * Holds the binder, the service interface and the bound and registered flags that
     * onViewCreated and onDestroyView read and reset.
     */
    private val connection = ServiceConnector()
    /**
     * Last state passed to updateConnectionState; fetchServerInfo sends it back with "cancel" when
     * no server is available.
     */
    private var mConnectionState = ConnectionState.Idle
    /**
     * Bound to the main looper so that the countdown runnable can update views.
     */
    private val mHandler = Handler(Looper.getMainLooper())

    companion object {

        // Asks for a new server when none is cached or expiry is near: paid users within 3600 s of
        // dieAt, others within 60 s. For example, with 1800 s left a paid user refetches and a
        // free user does not. When the result is still empty it reports "cancel" and returns
        // without touching the profile. Otherwise each JSON field is read with get, which throws
        // if a key is missing. The values are copied into the current profile, and the profile id
        // is stored and announced before Core.refresh.
        suspend fun fetchServerInfo(h: HomeFragment) {
            val logger = Logger2.log
            val closeToDie =
                if (MainActivity.paid) {
                    MainActivity.dieAt - System.currentTimeMillis() / 1000 < 60 * 60
                } else {
                    MainActivity.dieAt - System.currentTimeMillis() / 1000 < 60
                }
            logger.tag("com.zalmefen")
            logger.debug("close_to_die: ${closeToDie}")
            if (MainActivity.serverId == "" || closeToDie)
            {
                val payload = mapOf("utoken" to SeedManager.userToken)
                MainActivity.serverId = SeedManager.postJson(SeedManager.buildPath("api", "getsvr"), payload)
            }
            if (MainActivity.serverId == "")
            {
                h.updateConnectionState(h.mConnectionState, "cancel")
                return
            }
            val sss = JSONObject(MainActivity.serverId)
            logger.tag("com.zalmefen")
            // The logged copy is parsed separately and has its password removed, so the stored
            // JSON keeps its password.
            logger.debug("sssvr: ${JSONObject(MainActivity.serverId).apply { remove("password") }}")
            MainActivity.dieAt = sss.get("dieat").toString().toLong()
            NavigationHelper.setExpireTime(sss.get("expire").toString().toLong())
            logger.tag("com.zalmefen")
            logger.debug("currentProfile: ${Core.currentProfile}")

            // The !! throws if the current id has no saved profile.
            val currentProfile = ServerProfile.find(ProfileRepository.getCurrentId())!!
            currentProfile.ip = sss.get("ip").toString()
            currentProfile.port = sss.get("port").toString().toInt()
            currentProfile.password = sss.get("password").toString()
            currentProfile.method = "aes-256-gcm"
            currentProfile.country = "UK"
            currentProfile.city = "London XX"
            ServerProfile.save(currentProfile)
            val profile = ServerProfile.find(ProfileRepository.getCurrentId()) ?: ServerProfile.createDefault()
            val profileId = profile.id
            profileId.let {
                val store = ProfileRepository.store
                val message = ProfileMessage()
                message.key = "profileId"
                message.valueType = ProfileMessage.TYPE_LONG
                // ByteBuffer defaults to big-endian, so the id is stored as 8 big-endian bytes,
                // matching TYPE_LONG.
                val buffer = ByteBuffer.allocate(8).putLong(it)
                message.value = buffer.array()
                (store.channel as MessageChannel).put(message)
                store.notifyChanged("profileId")
            }
            Core.refresh()

        }

        // Acts only while a view exists and no snackbar has been recorded since the last resume;
        // it also starts the FAB pulse.
        fun showBonusDialog(h: HomeFragment) {
            val binding = h.binding
            if (binding != null) {
                if (!h.dialogShown) {
                    h.dialogShown = true
                    val snackbar = Snackbar.make(binding.clayout, "惊喜！您已获得流量点卡！", Snackbar.LENGTH_LONG)
                    snackbar.setAction("前往查看", HomeClickListener(h, 0))
                    snackbar.show()
                    h.startPulseAnimation()
                }
            }
        }

    }

    /**
     * Runs after onCreateView, so the binding!! calls reached from here find a live binding.
     */
    override fun onResume() {
        super.onResume()
        dialogShown = false  // 重置弹窗显示标志
        val mainActivity = activity as MainActivity
        if (mainActivity.hasNewerCard()) {
                showBonusDialog(this)
        }
        checkAppVersion()
        updateNoteVisibility()
        // Pulses the FAB when the card list has not been checked since the app was launched.
        if (MainActivity.lastCheckCardTime < MainActivity.launchTime) {
            startPulseAnimation()
        }
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        // 使用 Handler 的 Runnable 来保证 UI 更新在主线程中执行
        mHandler.postDelayed(object : Runnable {
            override fun run() {
                // Clamped at zero so that an expired time shows zeros. For example, 90061 s left
                // shows 1 day, 1 hour, 1 minute and 1 second.
                val remaining = maxOf(MainActivity.dieAt - System.currentTimeMillis() / 1000, 0L)
                view.findViewById<TextView>(R.id.usertime_day)?.text = (remaining / 86400).toString()
                view.findViewById<TextView>(R.id.usertime_hour)?.text = (remaining % 86400 / 3600).toString()
                view.findViewById<TextView>(R.id.usertime_minute)?.text = (remaining % 3600 / 60).toString()
                view.findViewById<TextView>(R.id.usertime_second)?.text = (remaining % 60).toString()
                // The timer posts itself again only while its view is the binding's, so the loop
                // ends after onDestroyView, also when a new view follows.
                if (binding?.root === view) {
                    mHandler.postDelayed(this, 1000)
                }
            }
        }, 0)
        binding!!.fab.setOnClickListener(HomeClickListener(this, 1))
        val context = view.context
        // Binds only once per connection; check throws IllegalStateException if another callback
        // is still attached, which onDestroyView prevents by clearing it.
        if (!connection.connectionActive) {
            connection.connectionActive = true
            check(connection.callback == null)
            connection.callback = this
            val intent = Intent(context, VpnServices.serviceClass()).setAction("com.github.shadowsocks.SERVICE")
            // BIND_AUTO_CREATE creates the service if it is not running.
            context.bindService(intent, connection, Context.BIND_AUTO_CREATE)
        }
    }


    override fun onCreateView(

            inflater: LayoutInflater, container: ViewGroup?,

            savedInstanceState: Bundle?

    ): View {
        val viewModel = ViewModelProvider(this).get(HomeViewModel::class.java)
        val view = inflater.inflate(R.layout.fragment_home, container, false)
        // 依次检查布局中必需的控件
        var missingId = R.id.btnVPN
        val btnVPN = ViewBindings.findChildViewById<ImageView>(view, R.id.btnVPN)
        if (btnVPN != null) {
            missingId = R.id.clayout
            val clayout = ViewBindings.findChildViewById<CoordinatorLayout>(view, R.id.clayout)
            if (clayout != null) {
                missingId = R.id.dayD
                if (ViewBindings.findChildViewById<TextView>(view, R.id.dayD) != null) {
                    missingId = R.id.fab
                    val fab = ViewBindings.findChildViewById<FloatingActionButton>(view, R.id.fab)
                    if (fab != null) {
                        missingId = R.id.note
                        val note = ViewBindings.findChildViewById<TextView>(view, R.id.note)
                        if (note != null) {
                            missingId = R.id.statVPN
                            if (ViewBindings.findChildViewById<TextView>(view, R.id.statVPN) != null) {
                                missingId = R.id.usertime_day
                                if (ViewBindings.findChildViewById<TextView>(view, R.id.usertime_day) != null) {
                                    missingId = R.id.usertime_hour
                                    if (ViewBindings.findChildViewById<TextView>(view, R.id.usertime_hour) != null) {
                                        missingId = R.id.usertime_minute
                                        if (ViewBindings.findChildViewById<TextView>(view, R.id.usertime_minute) != null) {
                                            missingId = R.id.usertime_second
                                            if (ViewBindings.findChildViewById<TextView>(view, R.id.usertime_second) != null) {
                                                val root = view as ConstraintLayout
                                                binding = HomeBinding(root, btnVPN, clayout, fab, note)
                                                binding!!.note.isSelected = true    // 设置跑马灯效果
                                                return root
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        val resourceName = view.resources.getResourceName(missingId)
        throw NullPointerException("Missing required view with ID: " + resourceName)
    }


    override fun onDestroyView() {

        super.onDestroyView()

        // Clearing binding also ends the countdown loop, because the runnable re-posts itself only
        // while binding.root is its view.
        binding = null

        val context = requireView().context
        val service = connection.service
        val serviceCallback = connection.serviceCallback
        // Unregisters only when callbacks were registered; a RemoteException is ignored so
        // teardown continues.
        if (service != null && connection.callbacksRegistered) {
            try {
                service.unregisterCallback(serviceCallback)
            } catch (e: RemoteException) {
            }
        }
        connection.callbacksRegistered = false
        if (connection.connectionActive) {
            try {
                // IllegalArgumentException, thrown when the connection is not bound, is ignored.
                context.unbindService(connection)
            } catch (e: IllegalArgumentException) {
            }
        }
        connection.connectionActive = false
        try {
            // unlinkToDeath throws NoSuchElementException when no death link exists, and that is
            // ignored.
            connection.binder?.unlinkToDeath(connection, 0)
        } catch (e: NoSuchElementException) {
        }
        connection.binder = null
        try {
            connection.service?.stopListening(serviceCallback)
        } catch (e: RemoteException) {
        }
        connection.service = null
        // Clearing callback lets the next onViewCreated pass its check and bind again.
        connection.callback = null

    }


    // Connects with the server from api/getsvr; once connected, a server that can't be reached is reported.
    suspend fun awaitConnection() {
        fetchServerInfo(this)
        // The service starts only if fetchServerInfo left a server JSON; the probe runs on the IO
        // dispatcher to keep it off the main thread.
        if (MainActivity.serverId != "") {
            Core.startService()
            withContext(Dispatchers.IO) { probeConnection() }
        }
    }

    /**
     * Fades the FAB from 30% to full opacity over 500 ms and back, without end, so one full cycle
     * takes about a second. It then overlays a red dot on the FAB icon.
     */
    fun startPulseAnimation() {
        // 呼吸灯动画
        val pulseAnimation = AlphaAnimation(0.3f, 1.0f).apply {
            duration = 500
            startOffset = 20
            repeatMode = Animation.REVERSE
            repeatCount = Animation.INFINITE
        }
        binding!!.fab.startAnimation(pulseAnimation)

        // 获取原始 FAB 图标
        val originalDrawable = ContextCompat.getDrawable(requireContext(), R.drawable.ic_menu_melmera)


        // 创建一个红色小圆圈
        val redDot = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setSize(24, 24) // 小圆的大小
            setColor(Color.RED)
            cornerRadius = 12f // 圆角设置
        }

        // 将原始图标与小红点叠加
        val layers = arrayOf(originalDrawable!!, LayerDrawable(arrayOf(redDot)).apply {
            setLayerGravity(0, Gravity.END or Gravity.TOP) // 设置小红点位置为右上角
            // Negative insets push the dot 8 px past the top and right edges of the icon.
            setLayerInset(0, 0, -8, -8, 0) // 调整小红点位置
        })
        val layerDrawable = LayerDrawable(layers)
        // 设置修改后的图标
        binding!!.fab.setImageDrawable(layerDrawable)
    }

    /**
     * GONE, rather than INVISIBLE, keeps an empty notice from taking any space.
     */
    fun updateNoteVisibility() {
        if (MainActivity.noticeText != "") {
            binding!!.note.visibility = View.VISIBLE
            binding!!.note.text = MainActivity.noticeText
        } else {
            binding!!.note.visibility = View.GONE
        }
    }


    /**
     * Parses "v2.2.5" as major 2 (after dropping the leading letter), minor 2 and patch 5, taking
     * only the leading digits of the patch part, or 0 if it has none. It compares them in order
     * with MainActivity.minVersion. For example, a minimum of (2, 3, 0) shows the upgrade snackbar
     * because 2 < 3, while (2, 2, 5) does not.
     */
    fun checkAppVersion(){
        // 当前版本字符串
        val buildVersion = "v2.2.5"
        val versionParts = buildVersion.split(".")
        val majorStr = versionParts[0]
        val minorStr = versionParts[1]
        val patchStr = versionParts[2]

        val version_major = majorStr.substring(1).toInt() // 去掉首位字母并转换为整数
        val version_minor = minorStr.toInt()
        val versionRegex = Regex("""(\d+)([a-zA-Z]*)""")
        val version_patch = versionRegex.find(patchStr)?.let {
            // it.groups[1] 将表示 patchStr 中的数字部分
            it.groups[1]!!.value.toInt()
        } ?: 0

        val (major, minor, patch) = MainActivity.minVersion

        if (version_major < major || (version_major == major && (version_minor < minor || (version_minor == minor && version_patch < patch))))
        {
            // 版本过低，弹出提示
            val msg = String.format("新版本v%d.%d.%d已发布，当前版本%s即将停止服务。请立即升级！", major, minor, patch, "v2.2.5")
            dialogShown = true
            val snackbar = Snackbar.make(binding!!.clayout, msg, Snackbar.LENGTH_LONG)
            snackbar.setAction("前往升级", HomeClickListener(this, 4))
            snackbar.show()
        }
    }

    /**
     * Only Connected and Stopped change the button, label and click action (codes 2 and 3); any
     * other state is just logged and recorded. When fetchServerInfo resends the current state, the
     * screen is redrawn only if that state is one of these two.
     */
    override fun updateConnectionState(state: ConnectionState, msg: String?) {
        val logger = Logger2.log
        logger.tag("com.zalmefen")
        logger.debug(msg)
        if (state == ConnectionState.Connected) {
            view?.playSoundEffect(SoundEffectConstants.CLICK)
            binding!!.btnVPN.setImageDrawable(requireView().context.getDrawable(R.drawable.button_connected))

            val vpntxt = requireView().findViewById<TextView>(R.id.statVPN)
            // 如果有会员
            vpntxt.text = if (MainActivity.paid) "专线已连接" else getString(R.string.vpn_connected)
            binding!!.btnVPN.setOnClickListener(HomeClickListener(this, 2))
        } else if (state == ConnectionState.Stopped) {
            view?.playSoundEffect(SoundEffectConstants.CLICK)
            binding!!.btnVPN.setImageDrawable(requireView().context.getDrawable(R.drawable.button))
            val vpntxt = requireView().findViewById<TextView>(R.id.statVPN)
            // 如果有会员
            vpntxt.text = if (MainActivity.paid) "会员专线" else getString(R.string.not_connected)
            binding!!.btnVPN.setOnClickListener(HomeClickListener(this, 3))
        }
        mConnectionState = state
    }
}
