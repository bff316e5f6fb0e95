/*
 * Runs a foreground service that shows an overlay window above other apps, where the user pastes
 * chat text or attaches screenshots and asks a server for reply suggestions. onStartCommand stores
 * the token, server URL and mode, reloads the saved targets and shows the window, or resets it if
 * it already exists. bindViews wires the controls. minimize and expandWindow switch between the
 * full panel and a 48dp round button, saving and restoring the window size. Two in-app broadcasts
 * make the service reload targets and pending images, which are kept in the "floating_window"
 * preferences. doAnalyze sends the request on a worker thread through requestAnalysis and builds
 * the result cards back on the UI thread.
 */
package com.prinorex.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.ColorStateList
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Outline
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.util.Base64
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListPopupWindow
import android.widget.PopupMenu
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

/**
 * One overlay view is kept per service instance. rootView stays null until the first showWindow,
 * and every later start reuses that view instead of adding another window.
 */
class FloatingWindowService : Service() {

    /**
     * These values live in the process, not in the instance. onStartCommand overwrites serverUrl
     * and mode whenever the start intent carries them. isRunning becomes true once the window is
     * shown and false in onDestroy.
     */
    companion object {
        const val CHANNEL_ID = "floating_coach"
        const val NOTIFICATION_ID = 1001
        var isRunning = false
        /**
         * Both endpoints append a path that starts with a slash, such as "/coach/analyze",
         * directly to this base.
         */
        var serverUrl = "https://coach.example/api/v1"
        /**
         * Sent unchanged as the "mode" field of every analysis request body.
         */
        var mode = "full"
    }

    private lateinit var windowManager: WindowManager
    private var rootView: View? = null
    private var layoutParams: WindowManager.LayoutParams? = null

    /**
     * In-memory fallback for the bearer token. getAuthToken reads both preference files first and
     * only uses this value when neither holds a non-empty token.
     */
    private var authToken: String? = null
    /**
     * True between minimize() and expandWindow(). The image receiver and showWindow expand when it
     * is set, drag UP expands only while it is set, and adjustWindowHeight does nothing while it
     * is true.
     */
    private var minimized = false
    /**
     * minimize() saves the window size here and expandWindow() restores it. A savedWidth of 0
     * means no width has been saved, so expandWindow leaves the width alone. A savedHeight of 0 or
     * less makes it fall back to WRAP_CONTENT.
     */
    private var savedHeight = 400
    private var savedWidth = 0
    /**
     * Base64 image strings, mirrored to the "pending_images" preference. refreshImages reloads
     * this list from preferences before it draws, so any change made here must go through
     * saveImages first or it is overwritten.
     */
    private val pendingImages = mutableListOf<String>()
    /**
     * timeoutRunnable acts only while this flag is true. showWindow clears it on every start.
     */
    private var analysisTimedOut = false

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Debounced save of the input text. The second text watcher cancels this runnable and posts it
     * again 500 ms after each change. bindViews puts the saved text back when the window is
     * inflated.
     */
    private val saveInputRunnable = Runnable {
        val text = inputEdit?.text?.toString() ?: ""
        getSharedPreferences("floating_window", Context.MODE_PRIVATE)
            .edit().putString("saved_input", text).apply()
    }
    /**
     * doAnalyze posts this 3 s after an image request starts, to change the status line. Both
     * result paths remove it, and so does the start of each new request, so an older post cannot
     * overwrite a newer status.
     */
    private val loadingRunnable = Runnable {
        statusText?.text = "\uD83E\uDDE0 正在生成分析…"
    }
    /**
     * Puts the analyze button back to its idle state and shows a grey message in the reply list
     * instead of results.
     */
    private val timeoutRunnable = Runnable {
        if (analysisTimedOut) {
            analysisTimedOut = false
            analyzeButton?.isEnabled = true
            analyzeButton?.text = "生成回复"
            progressBar?.visibility = View.GONE
            repliesLayout?.removeAllViews()
            val tv = TextView(this).apply {
                text = "分析超时，请重试"
                textSize = 12f
                setTextColor(0xFF999999.toInt())
                setPadding(8, 8, 8, 8)
            }
            repliesLayout?.addView(tv)
            resultScroll?.visibility = View.VISIBLE
        }
    }

    /**
     * Handles the target-refresh broadcast, registered as not exported in onCreate. It re-reads
     * the target list and redraws the target button and avatar.
     */
    private val targetReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            loadTargets()
            updateTargetButton()
        }
    }

    /**
     * Runs after the image picker has written to "pending_images". It reloads and redraws the
     * thumbnails and reopens the panel, because the images button minimizes it before starting the
     * picker.
     */
    private val imageReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            loadPendingImages()
            refreshImages()
            if (minimized) expandWindow()
            refreshWindow()
        }
    }

    /**
     * Target objects, read by their "id", "name", "avatar_data" and context fields. The picker
     * shows them one row below their list index, because row 0 is the no-target choice.
     */
    private var targets: List<JSONObject> = emptyList()
    /**
     * null means no target. It is saved as "last_target_id", with an empty string standing for
     * null.
     */
    private var targetId: String? = null
    /**
     * Filled by the long-press paste item and cleared by the clear button and by a successful
     * analysis. doAnalyze uses it only when the trimmed field is empty.
     */
    private var storedText = ""

    private var inputEdit: EditText? = null
    private var analyzeButton: Button? = null
    private var toggleButton: Button? = null
    private var closeButton: Button? = null
    private var clearButton: Button? = null
    private var progressBar: ProgressBar? = null
    private var statusText: TextView? = null
    private var resultScroll: ScrollView? = null
    private var repliesLayout: LinearLayout? = null
    private var targetButton: Button? = null
    private var avatarView: ImageView? = null
    private var imagesButton: Button? = null

    /**
     * Window position and raw touch point at ACTION_DOWN. Each move offset is taken from these
     * values rather than added up per event, so the window does not drift.
     */
    private var dragStartX = 0; private var dragStartY = 0
    private var touchDownX = 0f; private var touchDownY = 0f
    /**
     * Becomes true once the finger passes 5 px on either axis. A release without it counts as a
     * tap.
     */
    private var moved = false
    /**
     * Set when a DOWN minimizes the window. minimize() gives the same button a new listener, and
     * that listener then receives this gesture's UP. The flag makes it skip that UP instead of
     * expanding again at once.
     */
    private var ignoreNextUp = false
    // Resize state of the content area
    private var resizeStartWidth = 0; private var resizeStartHeight = 0
    private var resizeTouchX = 0f; private var resizeTouchY = 0f
    // Drag state of the minimized button
    private var panelDragging = false
    private var panelDragStartX = 0f; private var panelDragStartY = 0f
    private var panelDragWinX = 0; private var panelDragWinY = 0

    /**
     * Converts dp to pixels with the display density, truncating. For example, at density 2.75,
     * dp(48) = 132.
     */
    private fun dp(dp: Int) = (dp * resources.displayMetrics.density).toInt()

    /**
     * Upper bound for resizing and the x anchor of the minimized button. On API 30 and later it is
     * the current window bounds width, with 1080 if those are missing.
     */
    private fun getScreenWidth(): Int {
        // Window metrics exist from API 30; older releases read the display metrics.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return resources.displayMetrics.widthPixels
        val metrics = windowManager.currentWindowMetrics
        return metrics?.bounds?.width() ?: 1080
    }


    /**
     * Runs once per instance, before the first onStartCommand. It takes the token last stored
     * under "auth_token", so a token can be present before any start intent supplies one.
     */
    override fun onCreate() {
        super.onCreate()
        windowManager = getSystemService(WINDOW_SERVICE) as WindowManager
        authToken = getSharedPreferences("flutter_secure", MODE_PRIVATE).getString("auth_token", null)
        createNotificationChannel()
        ContextCompat.registerReceiver(this, targetReceiver, IntentFilter("com.coach.REFRESH_TARGETS"), ContextCompat.RECEIVER_NOT_EXPORTED)
        ContextCompat.registerReceiver(this, imageReceiver, IntentFilter("com.coach.IMAGE_PICKED"), ContextCompat.RECEIVER_NOT_EXPORTED)
        // 清理残留的 pending_images
        getSharedPreferences("floating_window", MODE_PRIVATE).edit().remove("pending_images").apply()
    }

    /**
     * Reached through stopSelf from the close button, among other paths. Each teardown call is
     * guarded, so one failure does not skip the others. The pending images are cleared in memory
     * and in preferences, so a later start begins with none.
     */
    override fun onDestroy() {
        super.onDestroy()
        try { unregisterReceiver(targetReceiver) } catch (_: Exception) {}
        try { unregisterReceiver(imageReceiver) } catch (_: Exception) {}
        try { rootView?.let { windowManager.removeView(it) } } catch (_: Exception) {}
        pendingImages.clear()
        getSharedPreferences("floating_window", MODE_PRIVATE)
            .edit().remove("pending_images").apply()
        isRunning = false
    }

    /**
     * Every start, including a repeated one while the service is running, runs all of these steps.
     * A non-empty token is stored for getAuthToken, the URL and mode are replaced, targets are
     * reloaded, and showWindow either resets the existing window or inflates one. START_STICKY
     * lets the system restart the service; with a null intent the extras are skipped and the
     * earlier values stay.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        intent?.getStringExtra("token")?.let {
            if (it.isNotEmpty()) {
                authToken = it
                getSharedPreferences("flutter_secure", MODE_PRIVATE).edit()
                    .putString("auth_token", it).apply()
            }
        }
        intent?.getStringExtra("serverUrl")?.let { serverUrl = it }
        intent?.getStringExtra("mode")?.let { mode = it }
        loadTargets()

        // Called on every start, so the service is in the foreground before the overlay is added
        // or updated.
        startForeground(NOTIFICATION_ID, buildNotification("回响运行中"))
        showWindow()
        isRunning = true
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    // ===== Load targets from shared_preferences =====

    private fun loadTargets() {
        // With no saved string the current list is kept. A string that is not a JSON array of
        // objects empties the list instead.
        val prefs = getSharedPreferences("floating_window", MODE_PRIVATE)
        val raw = prefs.getString("targets", null) ?: return
        try {
            val arr = JSONArray(raw)
            targets = (0 until arr.length()).map { arr.getJSONObject(it) }
        } catch (_: Exception) {
            targets = emptyList()
        }
    }

    // ===== SHOW / INFLATE WINDOW =====

    private fun showWindow() {
        // The busy state of any earlier request is reset before either path runs, so the analyze
        // button is usable again after a restart.
        analysisTimedOut = false
        analyzeButton?.isEnabled = true
        analyzeButton?.text = "生成回复"
        progressBar?.visibility = View.GONE

        // Reuse path: the existing window returns to its starting pixel position (18, 150), is
        // expanded if it was minimized, and is re-pushed to the window manager.
        if (rootView != null) {
            // Reset to the default position
            layoutParams?.let {
                it.x = 18
                it.y = 150
                try { windowManager.updateViewLayout(rootView, it) } catch (_: Exception) {}
            }
            if (minimized) expandWindow()
            refreshWindow()
            return
        }

        // First-show path: the layout is inflated with a null parent, because the window manager
        // becomes its parent when addView runs below.
        val inflater = getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
        rootView = inflater.inflate(R.layout.floating_window, null)

        // Screen width minus 40, the same upper bound that the resize handler uses.
        val winW = getScreenWidth() - 40
        // FLAG_NOT_FOCUSABLE keeps the window from taking key focus, so the soft keyboard is not
        // used for it and text comes in through the paste menu. FLAG_NOT_TOUCH_MODAL lets touches
        // outside the window reach the app behind it. TYPE_APPLICATION_OVERLAY requires the
        // overlay permission.
        layoutParams = WindowManager.LayoutParams(
            winW,
            WindowManager.LayoutParams.WRAP_CONTENT,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            else
                @Suppress("DEPRECATION") WindowManager.LayoutParams.TYPE_PHONE,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
            PixelFormat.TRANSLUCENT
        ).apply {
            // x and y count from the screen's top left corner
            gravity = Gravity.TOP or Gravity.LEFT
            x = 18
            y = 150
        }

        // Bind drag touch: drag handle + content, resize: content
        bindDragTouch(R.id.layout_drag_handle)
        bindDragTouch(R.id.layout_content)
        bindResizeTouch()
        // bindViews needs the inflated rootView, and it must run before bindTouch can find the
        // buttons it checks.
        bindViews()
        resultScroll?.visibility = View.GONE
        // Content stays hidden until a result is shown
        rootView!!.findViewById<LinearLayout>(R.id.layout_content)?.visibility = View.GONE

        // Initial height before adding to window (after bindViews, whose refreshImages adjusts it)
        layoutParams!!.height = dp(280)
        // The window is added only after the listeners, the views and the 280dp height are in
        // place, so its first layout already uses them.
        windowManager.addView(rootView, layoutParams)
        minimized = false
    }

    // ===== TOUCH BINDING =====

    private fun bindTouch() {
        // Every path returns false, so the DOWN still reaches the child views. The early returns
        // skip the check until bindViews has set every field. refreshWindow reattaches this
        // listener, and minimize removes it.
        val view = rootView ?: return
        view.setOnTouchListener { _, event ->
            // Hit-tests the buttons; the touch itself is never consumed
            if (event.action == MotionEvent.ACTION_DOWN) {
                val rx = event.rawX
                val ry = event.rawY
                if (inputEdit == null) return@setOnTouchListener false
                val images = imagesButton ?: return@setOnTouchListener false
                val analyze = analyzeButton ?: return@setOnTouchListener false
                val toggle = toggleButton ?: return@setOnTouchListener false
                val close = closeButton ?: return@setOnTouchListener false
                if (progressBar == null) return@setOnTouchListener false
                if (resultScroll == null) return@setOnTouchListener false
                if (repliesLayout == null) return@setOnTouchListener false
                if (!isInView(images, rx, ry) && !isInView(analyze, rx, ry) && !isInView(toggle, rx, ry)) {
                    isInView(close, rx, ry)
                }
            }
            false
        }
    }

    private fun bindDragTouch(id: Int) {
        // handleDragTouch returns true for DOWN, MOVE and UP, so this view keeps receiving the
        // rest of a gesture once it has taken the DOWN.
        rootView!!.findViewById<View>(id).setOnTouchListener { _, event -> handleDragTouch(event) }
    }

    private fun bindResizeTouch() {
        // Dragging inside the content area resizes the window. The new size is the size at DOWN
        // plus the finger offset.
        rootView!!.findViewById<LinearLayout>(R.id.layout_content).setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    resizeStartWidth = layoutParams!!.width
                    resizeStartHeight = layoutParams!!.height
                    resizeTouchX = event.rawX
                    resizeTouchY = event.rawY
                    true
                }
                MotionEvent.ACTION_MOVE -> {
                    val dx = (event.rawX - resizeTouchX).toInt()
                    val dy = (event.rawY - resizeTouchY).toInt()
                    // Width is kept between 200dp and the screen width minus 40. Height is kept
                    // between 260dp and 700dp. For example, at density 2, a start height of 600 px
                    // and a finger moving up 200 px gives 400 px, which is raised to the 520 px
                    // minimum.
                    layoutParams!!.width = (resizeStartWidth + dx).coerceIn(dp(200), getScreenWidth() - 40)
                    layoutParams!!.height = (resizeStartHeight + dy).coerceIn(dp(260), dp(700))
                    try { windowManager.updateViewLayout(rootView, layoutParams) } catch (_: Exception) {}
                    true
                }
                else -> false
            }
        }
    }

    private fun handleDragTouch(event: MotionEvent): Boolean {
        // The window moves only after the finger passes the 5 px threshold, so a tap does not
        // shift it. Any other action, such as CANCEL, returns false.
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                dragStartX = layoutParams!!.x
                dragStartY = layoutParams!!.y
                touchDownX = event.rawX
                touchDownY = event.rawY
                moved = false
            }
            MotionEvent.ACTION_UP -> {
                // A release without movement counts as a tap and reopens the minimized window. In
                // the full window it does nothing.
                if (!moved && minimized) expandWindow()
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = (event.rawX - touchDownX).toInt()
                val dy = (event.rawY - touchDownY).toInt()
                if (abs(dx) > 5 || abs(dy) > 5) {
                    moved = true
                    layoutParams!!.x = dragStartX + dx
                    layoutParams!!.y = dragStartY + dy
                    try { windowManager.updateViewLayout(rootView, layoutParams) } catch (_: Exception) {}
                }
            }
            else -> return false
        }
        return true
    }

    private fun isInView(view: View, rx: Float, ry: Float): Boolean {
        // rawX and rawY are screen coordinates, so the view's bounds are taken on screen too. All
        // four edges count as inside.
        val loc = IntArray(2)
        view.getLocationOnScreen(loc)
        return rx >= loc[0] && rx <= loc[0] + view.width &&
            ry >= loc[1] && ry <= loc[1] + view.height
    }

    // ===== BIND VIEWS =====

    private fun bindViews() {
        // The !! reads below throw if the inflated layout lacks any of these ids. The fields set
        // here are what bindTouch, refreshImages and doAnalyze rely on.
        val clearBtn = rootView!!.findViewById<Button>(R.id.btn_clear)
        inputEdit = rootView!!.findViewById(R.id.edit_input)
        imagesButton = rootView!!.findViewById(R.id.btn_images)
        analyzeButton = rootView!!.findViewById(R.id.btn_analyze)
        toggleButton = rootView!!.findViewById(R.id.btn_minimize)
        closeButton = rootView!!.findViewById(R.id.btn_close)
        val avatar = rootView!!.findViewById<ImageView>(R.id.img_avatar)
        avatarView = avatar
        if (avatar != null) {
            // The oval is computed from the view's size whenever the outline is requested, so the
            // avatar is clipped to a circle at any size.
            avatar.clipToOutline = true
            avatar.outlineProvider = object : ViewOutlineProvider() {
                override fun getOutline(view: View, outline: Outline) {
                    outline.setOval(0, 0, view.width, view.height)
                }
            }
        }
        progressBar = rootView!!.findViewById(R.id.progress_bar)
        statusText = rootView!!.findViewById(R.id.text_status)
        resultScroll = rootView!!.findViewById(R.id.scroll_result)
        repliesLayout = rootView!!.findViewById(R.id.layout_replies)

        val input = inputEdit!!
        val images = imagesButton!!
        val analyze = analyzeButton!!
        val toggle = toggleButton!!
        val close = closeButton!!
        val progress = progressBar!!
        val result = resultScroll!!
        val replies = repliesLayout!!

        // The field can take focus and a selection, so the long-press menu works, while
        // showSoftInputOnFocus = false keeps the keyboard from opening. Above 120dp the text
        // scrolls inside the field.
        input.isFocusable = true
        input.isFocusableInTouchMode = true
        input.showSoftInputOnFocus = false
        input.maxHeight = dp(120)
        // This menu replaces the stock text menu. Each item forwards to onTextContextMenuItem with
        // the matching framework id. Returning true consumes the long press.
        input.setOnLongClickListener {
            val menu = PopupMenu(this, input)
            menu.menu.add(0, android.R.id.paste, 0, "粘贴")
            menu.menu.add(0, android.R.id.copy, 0, "复制")
            menu.menu.add(0, android.R.id.cut, 0, "剪切")
            menu.menu.add(0, android.R.id.selectAll, 0, "全选")
            menu.setOnMenuItemClickListener { item ->
                when (item.itemId) {
                    android.R.id.selectAll -> {
                        input.onTextContextMenuItem(android.R.id.selectAll)
                        true
                    }
                    android.R.id.cut -> {
                        input.onTextContextMenuItem(android.R.id.cut)
                        true
                    }
                    android.R.id.copy -> {
                        input.onTextContextMenuItem(android.R.id.copy)
                        true
                    }
                    android.R.id.paste -> {
                        input.onTextContextMenuItem(android.R.id.paste)
                        // Paste also copies the field into storedText, so doAnalyze can still use
                        // it if the field is trimmed to empty.
                        storedText = input.text.toString()
                        refreshWindow()
                        true
                    }
                    else -> false
                }
            }
            // The window is re-pushed after every dismissal, whether or not an item was chosen.
            menu.setOnDismissListener { refreshWindow() }
            menu.show()
            true
        }
        input.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Shows the clear button only while the field holds text, so it is visible for any
                // non-empty content.
                clearBtn.visibility = if (s.isNullOrEmpty()) View.GONE else View.VISIBLE
            }
        })
        // Clears both text sources, the field and storedText, so doAnalyze finds nothing to fall
        // back on.
        clearBtn.setOnClickListener {
            storedText = ""
            input.text.clear()
            clearBtn.visibility = View.GONE
        }
        // Acts on DOWN. The panel shrinks to the round button while the picker activity is open.
        // The activity needs FLAG_ACTIVITY_NEW_TASK because it is started from a service. The
        // picker receives multi = false.
        images.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                if (!minimized) {
                    ignoreNextUp = true
                    minimize()
                }
                val intent = Intent(this, ImagePickerActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.putExtra("multi", false)
                startActivity(intent)
                true
            } else false
        }
        // Acts on DOWN rather than on click. When this minimizes the window, minimize() gives this
        // same button a new listener, so ignoreNextUp makes that listener skip the UP of this
        // gesture.
        toggle.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                ignoreNextUp = true
                if (minimized) expandWindow() else minimize()
                true
            } else false
        }
        close.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                stopSelf()
                true
            } else false
        }
        analyze.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                doAnalyze(input, analyze, progress, result, replies)
                true
            } else false
        }
        // Called after every field above is assigned, because its listener returns early while any
        // of them is null.
        bindTouch()

        targetButton = rootView!!.findViewById(R.id.btn_target)
        // The empty string stored for "no target" becomes null through takeIf. targets must
        // already be loaded, and onStartCommand loads them before showWindow.
        targetId = getSharedPreferences("floating_window", MODE_PRIVATE)
            .getString("last_target_id", null)?.takeIf { it.isNotEmpty() }
        // An id that is no longer among the loaded targets is dropped, so neither the button nor
        // the request refers to a missing target.
        if (targetId != null && targets.none { it.optString("id") == targetId }) {
            targetId = null
        }
        updateTargetButton()
        targetButton?.setOnClickListener { showTargetPicker() }

        input.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Debounce: typing three characters 200 ms apart cancels the first two posts, so
                // the preference is written once, 500 ms after the last key.
                mainHandler.removeCallbacks(saveInputRunnable)
                mainHandler.postDelayed(saveInputRunnable, 500)
                clearBtn.visibility = if (s != null && s.isNotEmpty()) View.VISIBLE else View.GONE
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        // Restored only into an empty field, with the cursor at the end. bindViews runs only when
        // the window is inflated, so this happens once per window.
        val saved = getSharedPreferences("floating_window", MODE_PRIVATE)
            .getString("saved_input", "") ?: ""
        if (saved.isNotEmpty() && input.text.isEmpty()) {
            input.setText(saved)
            input.setSelection(saved.length)
        }
        // Draws the thumbnails and the image count from the preferences and sets the window height
        // before showWindow sets its own starting height.
        refreshImages()
    }

    // ===== MINIMIZE / EXPAND =====

    private fun minimize() {
        // The full size is saved before the window is cut down to a 48dp square at the right edge,
        // keeping its y. For example, with a 1080 px wide screen at density 3: icPx = 144, pad =
        // 24, so x = 1080 - 144 - 24 = 912.
        if (rootView == null) return
        savedHeight = layoutParams!!.height
        savedWidth = layoutParams!!.width

        rootView!!.findViewById<LinearLayout>(R.id.layout_controls)?.visibility = View.GONE
        rootView!!.findViewById<LinearLayout>(R.id.layout_content)?.visibility = View.GONE

        val icPx = dp(48)
        val pad = dp(8)
        layoutParams!!.width = icPx
        layoutParams!!.height = icPx
        layoutParams!!.x = getScreenWidth() - icPx - pad

        try { windowManager.updateViewLayout(rootView, layoutParams) } catch (_: Exception) {}

        // Hide everything, show only round toggle button with circle background
        val header = rootView!!.findViewById<LinearLayout>(R.id.layout_header)
        // Every header child is hidden, and then the toggle button alone is restyled and shown as
        // the round button. Its earlier listener is replaced by the drag and tap handler below.
        if (header != null) {
            header.setBackgroundResource(R.drawable.bg_minimized)
            header.setPadding(0, 0, 0, 0)
            header.gravity = Gravity.CENTER
            for (i in 0 until header.childCount) {
                header.getChildAt(i)?.visibility = View.GONE
            }
            val btn = header.findViewById<Button>(R.id.btn_minimize)
            if (btn != null) {
                btn.visibility = View.VISIBLE
                btn.text = "\uD83D\uDCAC"
                btn.textSize = 22f
                btn.setBackgroundColor(Color.TRANSPARENT)
                btn.setTextColor(0xFFFFFFFF.toInt())
                btn.minWidth = 0
                btn.minHeight = 0
                btn.setPadding(0, 0, 0, 0)
                btn.gravity = Gravity.CENTER
                btn.layoutParams = LinearLayout.LayoutParams(icPx, icPx)
                // 缩略按钮的拖动与点击处理
                val slop = ViewConfiguration.get(this@FloatingWindowService).scaledTouchSlop
                // A drag starts once the distance from DOWN exceeds the system touch slop,
                // compared squared. For example, with a slop of 24 px, a move of (15, 20) gives
                // 225 + 400 = 625 > 576, so dragging begins.
                btn.setOnTouchListener { _, ev ->
                    when (ev.action) {
                        MotionEvent.ACTION_DOWN -> {
                            // A new gesture on the round button clears the flag, so it can only
                            // skip the UP of the gesture that minimized the window.
                            ignoreNextUp = false
                            panelDragStartX = ev.rawX; panelDragStartY = ev.rawY
                            panelDragWinX = layoutParams!!.x; panelDragWinY = layoutParams!!.y
                            panelDragging = false
                            true
                        }
                        MotionEvent.ACTION_MOVE -> {
                            val dx = ev.rawX - panelDragStartX; val dy = ev.rawY - panelDragStartY
                            if (dx * dx + dy * dy > slop * slop) panelDragging = true
                            if (panelDragging) {
                                // Offsets are measured from the DOWN position, not accumulated per
                                // event, so the button cannot drift. The clamp keeps the whole
                                // 48dp button on screen. The height falls back to 1920 when window
                                // metrics are unavailable, and comes from the display metrics below
                                // API 30.
                                layoutParams!!.x = (panelDragWinX + dx).toInt().coerceIn(0, getScreenWidth() - layoutParams!!.width)
                                val winH = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                                    windowManager.currentWindowMetrics?.bounds?.height() ?: 1920
                                else resources.displayMetrics.heightPixels
                                layoutParams!!.y = (panelDragWinY + dy).toInt().coerceIn(0, winH - layoutParams!!.height)
                                try { windowManager.updateViewLayout(rootView, layoutParams) } catch (_: Exception) {}
                            }
                            true
                        }
                        MotionEvent.ACTION_UP -> {
                            // Consumes the first UP after minimizing (see ignoreNextUp), so the window
                            // does not reopen right away. A drag snaps back to the right edge and
                            // keeps its y. A plain tap expands.
                            if (ignoreNextUp) {
                                ignoreNextUp = false
                            } else if (panelDragging) {
                                layoutParams!!.x = getScreenWidth() - layoutParams!!.width - dp(8)
                                try { windowManager.updateViewLayout(rootView, layoutParams) } catch (_: Exception) {}
                            } else {
                                expandWindow()
                            }
                            true
                        }
                        // A cancelled gesture clears the flag without moving or expanding the
                        // window.
                        MotionEvent.ACTION_CANCEL -> { ignoreNextUp = false; true }
                        else -> false
                    }
                }
            }
        }
        // Header shrinks to the icon size
        rootView!!.findViewById<LinearLayout>(R.id.layout_header)
            ?.layoutParams = LinearLayout.LayoutParams(icPx, icPx)

        // The root touch listener stays off while the window is minimized. bindTouch attaches it
        // again through refreshWindow.
        rootView!!.setOnTouchListener(null)
        rootView!!.setBackgroundResource(R.drawable.bg_minimized)
        minimized = true
    }

    private fun expandWindow() {
        // Undoes minimize(). The size comes back from the saved values, the header is restyled,
        // and the controls and content are shown again.
        if (rootView == null) return
        if (savedWidth > 0) layoutParams!!.width = savedWidth
        layoutParams!!.height = if (savedHeight <= 0) WindowManager.LayoutParams.WRAP_CONTENT else savedHeight
        try {
            windowManager.updateViewLayout(rootView, layoutParams)
        } catch (_: Exception) {}

        if (savedHeight <= 0) {
            adjustWindowHeight()
        }

        // Restore header buttons
        val header = rootView!!.findViewById<LinearLayout>(R.id.layout_header)
        if (header != null) {
            header.setBackgroundColor(Color.TRANSPARENT)
            header.gravity = Gravity.CENTER_VERTICAL
            for (i in 0 until header.childCount) {
                val child = header.getChildAt(i)
                // The clear button and the avatar keep their own visibility rules: the text
                // watcher and loadAvatar. updateTargetButton below reapplies the avatar's
                // visibility.
                if (child != null && child.id == R.id.btn_clear) continue
                if (child != null && child.id == R.id.img_avatar) continue
                if (child != null) child.visibility = View.VISIBLE
            }
            val btn = header.findViewById<Button>(R.id.btn_minimize)
            if (btn != null) {
                btn.text = "−"
                btn.textSize = 16f
                btn.setTextColor(0xFF666666.toInt())
                btn.setBackgroundResource(R.drawable.bg_toggle)
                val btnLp = btn.layoutParams as? LinearLayout.LayoutParams
                if (btnLp != null) {
                    btnLp.width = dp(32); btnLp.height = dp(32)
                    btnLp.marginStart = dp(8); btnLp.marginEnd = 0
                }
                // The round button's drag listener is replaced by the plain DOWN toggle, the same
                // one that bindViews installs.
                btn.setOnTouchListener { _, ev ->
                    if (ev.action == MotionEvent.ACTION_DOWN) {
                        ignoreNextUp = true
                        if (minimized) expandWindow() else minimize()
                        true
                    } else false
                }
            }
        }

        rootView!!.setBackgroundResource(R.drawable.bg_window)

        refreshWindow()

        // Restore header to fixed height (minimize() shrank it to the icon size)
        rootView!!.findViewById<LinearLayout>(R.id.layout_header)
            ?.layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(48)
            )

        // The content area is shown here even if no result has been shown yet. In showWindow it
        // starts hidden.
        rootView!!.findViewById<LinearLayout>(R.id.layout_controls)?.visibility = View.VISIBLE
        rootView!!.findViewById<LinearLayout>(R.id.layout_content)?.visibility = View.VISIBLE
        updateTargetButton()
        minimized = false
    }

    private fun refreshWindow() {
        // Reattaches the root listener and pushes the current layoutParams. It is called after
        // menus, the target picker, the broadcasts and expansion.
        val view = rootView ?: return
        view.setOnTouchListener(null)
        bindTouch()
        val lp = layoutParams ?: return
        try { windowManager.updateViewLayout(view, lp) } catch (_: Exception) {}
    }

    // ===== RESULT / STATUS HELPER =====

    private fun showResult(msg: String, color: Int = 0xFF6B7280.toInt()) {
        // Replaces the reply list with one centred message and sets the window height to 320dp,
        // which the clamp leaves unchanged. Without the views it falls back to the first 20
        // characters on the analyze button, plus a log line.
        val lp = layoutParams
        val replies = repliesLayout
        val scroll = resultScroll
        if (lp != null && replies != null && scroll != null) {
            replies.removeAllViews()
            val tv = TextView(this).apply {
                text = msg
                textSize = 14f
                setTextColor(color)
                setPadding(12, 16, 12, 16)
                gravity = Gravity.CENTER
            }
            replies.addView(tv)
            scroll.visibility = View.VISIBLE
            lp.height = dp(320).coerceIn(dp(240), dp(700))
            try { windowManager.updateViewLayout(rootView, lp) } catch (_: Exception) {}
            return
        }
        // fallback: show on the analyze button
        analyzeButton?.text = msg.take(20)
        Log.e("FloatingWindow", "showResultMessage fallback: $msg")
    }

    // ===== ADAPTIVE HEIGHT =====

    private fun adjustWindowHeight() {
        // Height in dp is 90 for each child of the reply list plus 320 while results are shown,
        // and 240 otherwise, kept between 240 and 700. Headers and footer lines count as children.
        // For example, 2 children give 500dp and 6 children give 860dp, which is cut to 700dp.
        val view = rootView ?: return
        val lp = layoutParams ?: return
        if (minimized) return  // 圆形按钮模式下不调整窗口高度

        val resultShown = view.findViewById<ScrollView>(R.id.scroll_result)?.visibility == View.VISIBLE
        val heightDp = if (resultShown) {
            val r = view.findViewById<LinearLayout>(R.id.layout_replies)
            val cnt = r?.childCount ?: 0
            cnt * 90 + 320
        } else {
            240
        }

        lp.height = dp(heightDp).coerceIn(dp(240), dp(700))
        try { windowManager.updateViewLayout(view, lp) } catch (_: Exception) {}
    }

    // ===== TARGET PICKER =====

    private fun showTargetPicker() {
        // Row 0 clears the target. Row n selects targets[n - 1]. getOrNull returns null for a row
        // past the end of the list, which leaves no target selected. A missing name shows as an
        // empty row.
        val btn = targetButton ?: return
        val items = mutableListOf("不指定目标").apply {
            addAll(targets.map { it.optString("name", "") })
        }
        val adapter = object : ArrayAdapter<String>(
            this@FloatingWindowService, R.layout.item_dropdown, items
        ) {
            // Every row, including recycled ones, is forced to 12sp text.
            override fun getView(pos: Int, cv: View?, parent: ViewGroup): View =
                (super.getView(pos, cv, parent) as TextView).apply { textSize = 12f }
        }
        val popup = ListPopupWindow(this).apply {
            setAdapter(adapter)
            anchorView = btn
            width = dp(180)
            height = ViewGroup.LayoutParams.WRAP_CONTENT
            // The popup is modal, so it takes touches until an item is chosen or it is dismissed.
            isModal = true
            setOnItemClickListener { _, _, pos, _ ->
                targetId = if (pos == 0) null else targets.getOrNull(pos - 1)?.optString("id")
                getSharedPreferences("floating_window", MODE_PRIVATE)
                    .edit().putString("last_target_id", targetId ?: "").apply()
                updateTargetButton()
                dismiss()
                refreshWindow()
            }
        }
        popup.show()
    }

    private fun updateTargetButton() {
        // Needs both the button and the avatar view, and changes neither until both exist. With
        // targetId null no target matches, because optString returns a string rather than null, so
        // the text falls back to the no-target label.
        val btn = targetButton ?: return
        val avatar = avatarView ?: return
        btn.visibility = View.VISIBLE
        val target = targets.firstOrNull { it.optString("id") == targetId }
        val name = target?.optString("name")
        btn.text = if (name != null) "对象：$name ⇄" else "对象：不指定 ⇄"
        loadAvatar(target, avatar)
    }

    private fun loadAvatar(target: JSONObject?, view: ImageView) {
        try {
            // Values of 50 characters or fewer count as having no avatar. Bad Base64 throws and is
            // caught, and bytes that are not an image give a null bitmap. Both end with the view
            // hidden.
            val data = target?.optString("avatar_data", "") ?: ""
            if (data.length > 50) {
                val bytes = Base64.decode(data, Base64.DEFAULT)
                val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                if (bitmap != null) {
                    view.setImageBitmap(bitmap)
                    view.visibility = View.VISIBLE
                    return
                }
            }
        } catch (_: Exception) {}
        view.setImageDrawable(null)
        view.visibility = View.GONE
    }

    // ===== PENDING IMAGES =====

    private fun loadPendingImages() {
        // The list is always cleared first, so a missing preference leaves it empty. Empty
        // segments are dropped, so an empty string or a trailing separator adds nothing.
        pendingImages.clear()
        val raw = getSharedPreferences("floating_window", MODE_PRIVATE)
            .getString("pending_images", null) ?: return
        pendingImages.addAll(raw.split("\n---IMG---\n").filter { it.isNotEmpty() })
    }

    private fun saveImages() {
        // An empty list removes the key instead of storing an empty string, so a missing key and
        // an empty list mean the same.
        val prefs = getSharedPreferences("floating_window", MODE_PRIVATE)
        if (pendingImages.isEmpty()) {
            prefs.edit().remove("pending_images").apply()
        } else {
            prefs.edit().putString("pending_images", pendingImages.joinToString("\n---IMG---\n")).apply()
        }
    }

    private fun refreshImages() {
        // Any single image over 1,300,000 Base64 characters, about 975,000 decoded bytes, is
        // removed and the list is saved again. The toast is posted to the main looper, so it shows
        // even if this runs elsewhere.
        loadPendingImages()
        // Drop single images that are too large
        val oversized = pendingImages.filter { it.length > 1_300_000 }
        if (oversized.isNotEmpty()) {
            pendingImages.removeAll(oversized)
            saveImages()
            mainHandler.post {
                try {
                    Toast.makeText(this, "图片过大(>1MB)，已自动过滤", Toast.LENGTH_SHORT).show()
                } catch (_: Exception) {}
            }
        }
        val scroll = rootView?.findViewById<HorizontalScrollView>(R.id.scroll_images) ?: return
        val container = rootView?.findViewById<LinearLayout>(R.id.layout_images) ?: return
        container.removeAllViews()

        val count = pendingImages.size
        if (count > 0) {
            // The image count appears in the label only when there are images. Both branches set
            // the same tint.
            imagesButton?.text = "\uD83D\uDCF7 $count"
            imagesButton?.backgroundTintList = ColorStateList.valueOf(0xFFFA5894.toInt())
        } else {
            imagesButton?.text = "\uD83D\uDCF7"
            imagesButton?.backgroundTintList = ColorStateList.valueOf(0xFFFA5894.toInt())
        }

        if (pendingImages.isEmpty()) {
            scroll.visibility = View.GONE
            // The height is recalculated whether the strip is shown or hidden. The formula only
            // counts result children, not thumbnails.
            adjustWindowHeight()
            return
        }
        scroll.visibility = View.VISIBLE
        adjustWindowHeight()

        pendingImages.forEachIndexed { index, img ->
            val frame = FrameLayout(this)
            val frameLp = LinearLayout.LayoutParams(dp(44), dp(44))
            frameLp.marginEnd = dp(4)
            frame.layoutParams = frameLp
            try {
                val bytes = Base64.decode(img, Base64.DEFAULT)
                // inSampleSize = 4 decodes at a quarter of each side. For example, a 1200×1600
                // screenshot becomes a 300×400 bitmap, enough for a 44dp thumbnail.
                val opts = BitmapFactory.Options().apply { inSampleSize = 4 }
                val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
                if (bmp != null) {
                    val iv = ImageView(this)
                    iv.setImageBitmap(bmp)
                    iv.scaleType = ImageView.ScaleType.CENTER_CROP
                    iv.setBackgroundColor(0xFFE5E7EB.toInt())
                    iv.layoutParams = FrameLayout.LayoutParams(dp(44), dp(44)).apply {
                        gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                    }
                    frame.addView(iv)
                }
            } catch (_: Exception) {}
            val removeLp = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { gravity = Gravity.TOP or Gravity.END }
            val removeBtn = TextView(this).apply {
                text = "✕"
                textSize = 8f
                setTextColor(0xFFFFFFFF.toInt())
                setBackgroundColor(0xCCEF4444.toInt())
                setPadding(4, 0, 4, 0)
                setOnClickListener {
                    // The index is captured when the thumbnail row is built. Each removal saves
                    // the list and rebuilds every thumbnail, so the indexes match the list again
                    // after each tap.
                    pendingImages.removeAt(index)
                    saveImages()
                    refreshImages()
                }
            }
            frame.addView(removeBtn, removeLp)
            container.addView(frame)
        }
    }

    // ===== ANALYSIS API =====

    private fun refreshAccessToken(): String? {
        // Blocking call. The refresh token is read from "flutter_secure" first, then from the
        // second preferences file, and the call returns null if neither holds one. A 200 response
        // yields data.access_token and stores a rotated refresh token if one came back. Any other
        // status, a failed parse or a 10 s timeout returns null. The caller stores the new access
        // token.
        var conn: HttpURLConnection? = null
        try {
            val secureSp = getSharedPreferences("flutter_secure", MODE_PRIVATE)
            val refreshToken = secureSp.getString("refresh_token", null)
                ?.takeIf { it.isNotEmpty() }
                ?: getSharedPreferences("FlutterSharedPreferences", MODE_PRIVATE)
                    .getString("refresh_token", null)?.takeIf { it.isNotEmpty() }
                ?: return null

            val url = URL("$serverUrl/auth/refresh")
            conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.setRequestProperty("Content-Type", "application/json")
            conn.connectTimeout = 10000
            conn.readTimeout = 10000
            conn.doOutput = true

            conn.outputStream.use { os ->
                val body = JSONObject().apply {
                    put("refresh_token", refreshToken)
                }
                os.write(body.toString().toByteArray())
            }

            if (conn.responseCode == 200) {
                val resp = conn.inputStream.bufferedReader().use { it.readText() }
                val json = JSONObject(resp)
                val data = json.getJSONObject("data")
                val newRefresh = data.optString("refresh_token")
                if (newRefresh.isNotEmpty()) {
                    secureSp.edit().putString("refresh_token", newRefresh).apply()
                }
                return data.getString("access_token")
            }
        } catch (_: Exception) {} finally { conn?.disconnect() }
        return null
    }

    private fun getAuthToken(): String? {
        // Lookup order: "flutter_secure", then the second file, then the in-memory value, skipping
        // empty strings. onStartCommand writes an intent's token to the first file, so the latest
        // started token is found first.
        val sp = getSharedPreferences("flutter_secure", MODE_PRIVATE)
        sp.getString("auth_token", null)?.takeIf { it.isNotEmpty() }?.let { return it }
        getSharedPreferences("FlutterSharedPreferences", MODE_PRIVATE)
            .getString("auth_token", null)?.takeIf { it.isNotEmpty() }?.let { return it }
        return authToken?.takeIf { it.isNotEmpty() }
    }

    /**
     * Blocking network call, so it must run off the main thread (doAnalyze calls it inside
     * thread). The body carries text, mode, the optional target id and context, and the images
     * pending when the user pressed the button, as Base64 strings.
     */
    private fun requestAnalysis(text: String, images: List<String>): JSONObject {
        // authToken takes whatever was found, including null.
        val token = getAuthToken()
        authToken = token

        val url = URL("$serverUrl/coach/analyze")
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.setRequestProperty("Content-Type", "application/json")
        conn.connectTimeout = 15000   // 网络连接超时 15s
        conn.readTimeout = 90000      // AI 返回分析最多等 90s
        if (token != null) conn.setRequestProperty("Authorization", "Bearer $token")
        conn.doOutput = true

        conn.outputStream.use { os ->
            val body = JSONObject().apply {
                put("text", text)
                put("mode", mode)
                targetId?.let { put("target_id", it) }
                val target = targetId?.let { tid ->
                    targets.find { it.optString("id") == tid }
                }
                target?.let {
                    val ctx = JSONObject()
                    ctx.put("name", it.optString("name"))
                    ctx.put("platform", it.optString("platform"))
                    ctx.put("relation_stage", it.optInt("relation_stage", 1))
                    ctx.put("stage_label", it.optString("stage_label"))
                    if (it.has("meeting_context")) ctx.put("meeting_context", it.optString("meeting_context"))
                    if (it.has("notes")) ctx.put("notes", it.optString("notes"))
                    if (it.has("conversation_summary")) ctx.put("conversation_summary", it.optString("conversation_summary"))
                    put("target_context", ctx)
                }
                if (images.isNotEmpty()) {
                    val imgArr = JSONArray()
                    images.forEach { imgArr.put(it) }
                    put("images", imgArr)
                }
            }
            os.write(body.toString().toByteArray())
        }

        val responseCode = conn.responseCode
        // Non-2xx responses are read from the error stream, so the server's message goes into the
        // exception text below.
        val stream = if (responseCode in 200..299) conn.inputStream else conn.errorStream
        val response = stream.bufferedReader().readText()
        conn.disconnect()

        // After a 401, a successful refresh stores the new token and the same request runs again.
        // A failed refresh falls through to the exception, so the text starts "HTTP 401:", which
        // doAnalyze strips before reading the message.
        if (responseCode == 401) {
            val newToken = refreshAccessToken()
            if (newToken != null) {
                authToken = newToken
                getSharedPreferences("flutter_secure", MODE_PRIVATE)
                    .edit().putString("auth_token", newToken).apply()
                return requestAnalysis(text, images) // retry with new token
            }
        }

        if (responseCode !in 200..299) {
            throw Exception("HTTP $responseCode: $response")
        }

        // Only the "data" object is returned. A body without it throws, and doAnalyze's catch
        // shows that as an error.
        return JSONObject(response).getJSONObject("data")
    }

    // ===== NOTIFICATION =====

    private fun buildNotification(text: String): Notification {
        // Tapping the notification opens the app's launch activity. An explicit mutability flag is
        // required on newer API levels, and this one uses immutable.
        val contentIntent = PendingIntent.getActivity(
            this, 0,
            packageManager.getLaunchIntentForPackage(packageName),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.notification_title))
            .setContentText(text)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentIntent(contentIntent)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    private fun createNotificationChannel() {
        // Channels exist from API 26. Low importance keeps the ongoing notification quiet, and the
        // badge is turned off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val ch = NotificationChannel(CHANNEL_ID,
                getString(R.string.notification_title),
                NotificationManager.IMPORTANCE_LOW)
            ch.description = getString(R.string.notification_channel_description)
            ch.setShowBadge(false)
            getSystemService(NotificationManager::class.java).createNotificationChannel(ch)
        }
    }

    // ===== GENERATE REPLY / ANALYZE DISPATCH =====

    private fun doAnalyze(
        input: EditText, analyzeBtn: Button,
        progress: ProgressBar, result: ScrollView, replies: LinearLayout
    ) {
        // The trimmed field comes first, and storedText is used only when the field is empty. The
        // log line records the field, the stored text and the final choice.
        var text = input.text.toString().trim()
        val savedText = storedText.trim()
        if (text.isEmpty()) text = savedText
        val savedBtnText = analyzeBtn.text

        Log.e("FloatingWindow", "doAnalyze: editText='${input.text.toString().trim()}' stored='$savedText' final='$text'")

        // With no text and no images nothing is sent. The button turns red with a prompt for 1.5 s
        // and then gets back its text and default background, while a red hint fills the reply
        // list.
        if (text.isEmpty() && pendingImages.isEmpty()) {
            analyzeBtn.text = "请粘贴内容"
            analyzeBtn.setBackgroundColor(0xFFEF4444.toInt())
            mainHandler.postDelayed({
                analyzeBtn.text = savedBtnText
                try { analyzeBtn.setBackgroundResource(R.drawable.btn_bg_default) } catch (_: Exception) {}
            }, 1500)
            replies.removeAllViews()
            val tip = TextView(this).apply {
                this.text = "请先粘贴聊天内容，再点击生成回复"
                textSize = 14f
                setTextColor(0xFFFF0000.toInt())
                setPadding(12, 16, 12, 16)
                gravity = Gravity.CENTER
            }
            replies.addView(tip)
            result.visibility = View.VISIBLE
            layoutParams?.let {
                it.height = dp(320).coerceIn(dp(240), dp(700))
                try { windowManager.updateViewLayout(rootView, it) } catch (_: Exception) {}
            }
            return
        }

        // 检查图片总大小
        val totalImageSize = pendingImages.sumOf { it.length.toLong() }
        // Each image has already passed the single-image check, so this catches several images
        // together. For example, two images of 800,000 characters total 1,600,000, shown as
        // "1.6MB". All pending images are then discarded.
        if (totalImageSize > 1_300_000L) {
            replies.removeAllViews()
            val tip = TextView(this).apply {
                this.text = "⚠️ 图片过大（${String.format("%.1f", totalImageSize / 1_000_000.0)}MB）\n请压缩图片后重试，建议小于1MB"
                textSize = 14f
                setTextColor(0xFFDC2626.toInt())
                setPadding(12, 16, 12, 16)
                gravity = Gravity.CENTER
            }
            replies.addView(tip)
            result.visibility = View.VISIBLE
            pendingImages.clear()
            saveImages()
            refreshImages()
            return
        }

        // The button is disabled until a result or an error is posted, so a second DOWN cannot
        // start another request. Image requests get an extra status change after 3 s.
        analyzeBtn.text = "生成中..."
        analyzeBtn.isEnabled = false
        progress.visibility = View.VISIBLE
        replies.removeAllViews()
        mainHandler.removeCallbacks(loadingRunnable)
        statusText?.visibility = View.VISIBLE
        statusText?.text = if (pendingImages.isNotEmpty()) "📷 正在识别截图…" else "🧠 正在生成分析…"
        // 截图识别耗时，给用户一些进度提示
        if (pendingImages.isNotEmpty()) {
            mainHandler.postDelayed(loadingRunnable, 3000)
        }
        result.visibility = View.VISIBLE

        // Hide keyboard
        try {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(input.windowToken, 0)
        } catch (_: Exception) {}

        // Without a window there is nowhere to post results, so the busy state is undone and
        // nothing is sent.
        val root = rootView ?: run {
            analyzeBtn.text = savedBtnText
            analyzeBtn.isEnabled = true
            progress.visibility = View.GONE
            return
        }

        // The request runs on a worker thread. Every UI update goes back through root.post so it
        // runs on the view's thread.
        // The images sent are copied here: the picker and the thumbnails' ✕ change the list meanwhile.
        val sentImages = pendingImages.toList()
        // A plain thread, one per request. Its results reach the views only through root.post.
        thread {
            try {
                val analysis = requestAnalysis(text, sentImages)

                root.post {
                    try {
                        analyzeBtn.text = savedBtnText
                        analyzeBtn.isEnabled = true
                        progress.visibility = View.GONE
                        mainHandler.removeCallbacks(loadingRunnable)
                        statusText?.visibility = View.GONE
                        replies.removeAllViews()

                        // Each strategy key that is missing, empty or the text "null" is skipped,
                        // and the text "null" is what optString returns for a JSON null. Strategy
                        // cards come first, under a header line.
                        val strategies = listOf("A·高情商" to "strategy_a", "B·边界" to "strategy_b",
                            "C·幽默" to "strategy_c", "D·直击" to "strategy_d")
                        val strategyCards = strategies.mapNotNull { (label, key) ->
                            analysis.optString(key, null)?.takeIf { it.isNotEmpty() && it != "null" }?.let { label to it }
                        }

                        if (strategyCards.isNotEmpty()) {
                            replies.addView(TextView(this).apply {
                                this.text = "话术推荐"
                                textSize = 13f
                                setTextColor(0xFF1A1A2E.toInt())
                                typeface = Typeface.DEFAULT_BOLD
                                setPadding(4, 4, 4, 6)
                            })
                            strategyCards.forEach { (label, content) ->
                                replies.addView(createReplyCard(label, 0, content))
                            }
                        }

                        // Analysis sections follow the cards, in this fixed order, and a missing
                        // or empty one is left out.
                        val sections = listOf(
                            "📊 语义解码" to analysis.optString("semantic_analysis", null),
                            "📡 信号评估" to analysis.optString("signal_analysis", null),
                            "🔄 关系动态" to analysis.optString("dynamic_analysis", null),
                            "🎯 策略分析" to analysis.optString("strategy_analysis", null),
                            "👉 行动建议" to analysis.optString("recommended_action", null)
                        )
                        sections.forEach { (label, content) ->
                            if (content != null && content.isNotEmpty())
                                replies.addView(createSectionView(label, content))
                        }

                        // A footer is added only when something was shown. Its wording depends on
                        // whether any strategy cards are present.
                        if (replies.childCount > 0) {
                            replies.addView(TextView(this).apply {
                                this.text = if (strategyCards.isNotEmpty())
                                    "\uD83D\uDCA1 发送前改成你的语气、结合实际情况再用，效果更好"
                                else
                                    "\uD83D\uDCA1 AI生成内容仅供参考，请结合实际情况判断"
                                textSize = 10f
                                setTextColor(0xFF9CA3AF.toInt())
                                setPadding(8, 10, 8, 4)
                            })
                        }

                        // A successful response with nothing usable still leaves a visible message
                        // instead of an empty list.
                        if (replies.childCount == 0) {
                            replies.addView(TextView(this).apply {
                                this.text = "分析完成，未获取到策略建议\n请重试或检查输入内容"
                                textSize = 13f
                                setTextColor(0xFF6B7280.toInt())
                                setPadding(8, 12, 8, 12)
                                gravity = Gravity.CENTER
                            })
                        }

                        result.visibility = View.VISIBLE
                        // Scrolling is posted so it runs after the new children have been laid
                        // out.
                        result.post { result.scrollTo(0, 0) }

                        // The content area starts hidden, so it is shown here. For example, a
                        // header, 4 cards, 5 sections and a footer make 11 children: 11 × 90 + 320
                        // = 1310dp, cut to 700dp.
                        root.findViewById<LinearLayout>(R.id.layout_content)?.visibility = View.VISIBLE
                        adjustWindowHeight()
                        // Input and the sent images are cleared only on success. On failure the
                        // text and images stay so the user can retry.
                        storedText = ""
                        input.text.clear()
                        // Removed by value, so images added while the request was running stay
                        // pending.
                        sentImages.forEach { pendingImages.remove(it) }
                        saveImages()
                        refreshImages()
                    } catch (e: Throwable) {
                        Log.e("FloatingWindow", "UI error: ${e.message}", e)
                    }
                }
            } catch (e: Throwable) {
                // The error text loses its status prefix, and then a "detail" value is taken from
                // JSON-like text if there is one. For example, HTTP 400: {"detail":"xyz"} becomes
                // xyz. Known phrases map to fixed messages, and any other detail over 50
                // characters is replaced by a generic one.
                val errorText = e.message ?: ""
                val rawMsg = errorText.replace("HTTP 400: ", "")
                    .replace("HTTP 401: ", "")
                    .replace("Exception: ", "")
                val detail = Regex("\"detail\"\\s*:\\s*\"([^\"]+)\"").find(rawMsg)?.groupValues?.get(1) ?: rawMsg
                val displayMsg = when {
                    detail.contains("401") || detail.contains("令牌") || detail.contains("token", ignoreCase = true) -> "登录已过期，请重新打开回响APP刷新登录"
                    detail.contains("免费次数已用完") -> "今日免费次数已用完。开通会员每日不限次使用，请在APP内「我的 → 升级会员」开通"
                    detail.contains("Unable to resolve host") -> "网络不可用，请检查网络连接"
                    detail.contains("timeout") -> "请求超时，请重试"
                    else -> if (detail.length > 50) "网络开了小差，请稍后重试" else detail
                }
                // Runs on the view's thread. It restores the busy state and puts the message alone
                // in the reply list. Text and images stay for a retry.
                root.post {
                    try {
                        analyzeBtn.text = savedBtnText
                        analyzeBtn.isEnabled = true
                        progress.visibility = View.GONE
                        mainHandler.removeCallbacks(loadingRunnable)
                        statusText?.visibility = View.GONE
                        replies.removeAllViews()
                        val tv = TextView(this).apply {
                            this.text = "⚠️ $displayMsg"
                            textSize = 14f
                            setTextColor(0xFFDC2626.toInt())
                            setPadding(12, 16, 12, 16)
                            gravity = Gravity.CENTER
                        }
                        replies.addView(tv)
                        result.visibility = View.VISIBLE
                    } catch (uiErr: Throwable) {
                        Log.e("FloatingWindow", "Error UI: ${uiErr.message}", uiErr)
                    }
                }
            }
        }
    }

    // ===== HELPER: create section view =====

    private fun createSectionView(label: String, content: String): View {
        // A vertical block holding a bold label, a 1-px divider and the body text. The paddings
        // and margin here are raw pixels, not dp.
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = 4 }
            setBackgroundColor(0xF0F9FAFB.toInt())
            setPadding(4, 4, 4, 4)
            addView(TextView(this@FloatingWindowService).apply {
                text = label
                textSize = 11f
                setTextColor(0xFFFA5894.toInt())
                typeface = Typeface.DEFAULT_BOLD
                setPadding(8, 6, 8, 6)
            })
            // Divider
            addView(View(this@FloatingWindowService).apply {
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 1
                )
                setBackgroundColor(0xFFE5E7EB.toInt())
            })
            addView(TextView(this@FloatingWindowService).apply {
                text = content
                textSize = 11f
                setTextColor(0xFF6B7280.toInt())
                setPadding(12, 0, 12, 8)
            })
        }
    }

    // ===== HELPER: create reply card =====

    private fun createReplyCard(label: String, color: Int, raw: String): View {
        // Clean the raw reply text
        val cleaned = raw
            .replace("\u201C", "").replace("\u201D", "")
            .replace("\u300C", "").replace("\u300D", "")
            .replace("\u2018", "").replace("\u2019", "")
            .replace("\"", "")
            .let { Regex("【[^】]*】[^\n]*\n?").replace(it, "") }
            .let { Regex("（[^）]*）").replace(it, "") }
            .let { Regex("\\([^)]*\\)").replace(it, "") }
            .let { Regex("→[^\n]*\n?").replace(it, "") }
            .split("\n").filter { trimmed ->
                val t = trimmed.trim()
                // The cleanup steps run in order. The listed quote characters are removed. A 【…】
                // tag is removed along with the rest of its line. Bracketed asides are removed,
                // and so is everything from → to the end of the line, including the newline, so
                // "hi → tip\nbye" becomes "hi bye". Last, empty lines and lines with the listed
                // prefixes are dropped.
                t.isNotEmpty() && !t.startsWith("策略") && !t.startsWith("信号") &&
                !t.startsWith("关系") && !t.startsWith("阶段") && !t.startsWith("语义") &&
                !t.startsWith("建议")
            }.joinToString("\n").trim()

        // A white card with a 10dp corner radius and a stroke of at least 1 px, holding a label
        // row and the cleaned reply. The color argument does not affect the card.
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(12), dp(8), dp(12), dp(10))
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = dp(6) }
            background = GradientDrawable().apply {
                setColor(0xFFFFFFFF.toInt()); cornerRadius = resources.displayMetrics.density * 10f
                setStroke((resources.displayMetrics.density * 0.5f).toInt().coerceAtLeast(1), 0xFFEBEBF5.toInt())
            }

            val labelRow = LinearLayout(this@FloatingWindowService).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                addView(TextView(this@FloatingWindowService).apply {
                    text = "【$label】"
                    textSize = 12f
                    setTextColor(0xFFFA5894.toInt())
                    typeface = Typeface.DEFAULT_BOLD
                    layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                })
                val copyBtn = TextView(this@FloatingWindowService).apply {
                    text = "复制"
                    textSize = 10f
                    setTextColor(0xFFFA5894.toInt())
                    setPadding(8, 2, 0, 2)
                    isClickable = true
                    isFocusable = false
                    setOnClickListener {
                        // The cleaned text goes to the clipboard, not the raw reply. The label
                        // changes for 1.5 s through a delay posted on the label view itself.
                        val clip = ClipData.newPlainText("reply", cleaned)
                        (getSystemService(CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(clip)
                        text = "✓已复制"
                        postDelayed({ text = "复制" }, 1500)
                    }
                }
                addView(copyBtn)
            }
            addView(labelRow)

            // Reply content
            addView(TextView(this@FloatingWindowService).apply {
                this.text = cleaned
                textSize = 12f
                setTextColor(0xFF374151.toInt())
                setPadding(0, dp(4), 0, 0)
            })
        }
    }
}
