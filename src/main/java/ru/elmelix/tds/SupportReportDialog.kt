/*
 * Builds and shows a full-screen support report dialog that the user can copy to the clipboard or
 * hand to another app through a share chooser. The report text is fixed when the dialog opens: app
 * version, SDK level, screen name, owner snapshot and an optional pending count, plus up to ten
 * queued scan lines. The dialog remembers the support owner from `TsdDiagnostics` at that moment.
 * Each action checks `stillOwn` again before sending, and the dismiss listener checks it before
 * returning scanner focus.
 */
package ru.elmelix.tds

import android.app.Activity
import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.text.InputFilter
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import ru.elmelix.tds.core.SupportPendingCount
import ru.elmelix.tds.core.SupportReport

object SupportReportDialog {
    /**
     * Both callbacks are optional and wrapped in `runCatching`, so a throwing callback leaves its
     * part out of the report instead of failing the dialog.
     */
    fun show(
        activity: Activity,
        pending: (() -> SupportPendingCount?)? = null,
        queueLines: (() -> List<String>)? = null
    ) {
        if (activity.isFinishing || activity.isDestroyed) return
        val owner = TsdDiagnostics.supportOwner()
        val contextName = activity.javaClass.simpleName
        val snapshot = TsdDiagnostics.supportSnapshot(owner, contextName)
        // Очередь читается только при известном владельце.
        val pendingSnapshot = if (owner == null) null else runCatching { pending?.invoke() }.getOrNull()
        // The owner is read again after the pending callback runs; if the session changed
        // meanwhile, the already-built snapshot would belong to someone else, so the dialog is not
        // shown.
        if (TsdDiagnostics.supportOwner() != owner) {
            Toast.makeText(activity, "Сеанс изменился — откройте сообщение заново", Toast.LENGTH_LONG).show()
            return
        }
        val packageInfo = runCatching { activity.packageManager.getPackageInfo(activity.packageName, 0) }.getOrNull()
        // Falls back to 0 when package info cannot be read; from Android P the long version code
        // is used, otherwise the deprecated int is widened.
        val versionCode = if (packageInfo == null) 0L else { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) packageInfo.longVersionCode else @Suppress("DEPRECATION") packageInfo.versionCode.toLong() }
        var body = SupportReport.text(
            packageInfo?.versionName.orEmpty(),
            versionCode, Build.VERSION.SDK_INT,
            contextName, owner, snapshot,
            pendingSnapshot
        )
        // Не больше 10 непустых строк длиной до 240 символов.
        val lines = if (owner == null) emptyList()
            else runCatching { queueLines?.invoke() }.getOrNull().orEmpty()
                .filter { it.isNotBlank() && it.length <= 240 }.take(10)
        // The header counts only the kept lines: with 12 valid queue lines and one of 300
        // characters, 11 pass the filter, 10 are shown and the header reads "(10)".
        if (lines.isNotEmpty()) body += "\n\nСохранённые сканы к сверке (${lines.size}):\n" + lines.joinToString("\n")
        val editText = EditText(activity).apply {
            hint = "Что случилось? Не вводите пароли и коды входа."
            minLines = 3
            maxLines = 5
            // Caps the user note at 2000 characters; the report body above it has no such cap.
            filters = arrayOf(InputFilter.LengthFilter(2000))
            isSingleLine = false
        }
        val density = activity.resources.displayMetrics.density
        val contentView = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            // Converts 16 dp to pixels, for example 32 px at density 2.0.
            val padding = (16 * density).toInt()
            setPadding(padding, padding, padding, padding)
            addView(TextView(activity).apply { text = "$body\n\nПроверьте текст. Заказы, штрихкоды и фотографии автоматически не добавляются."; textSize = 16f })
            addView(editText)
        }
        // The theme follows the stored dark-mode preference at open time and does not change while
        // the dialog is open.
        val dialog = Dialog(activity, if (ThemePreference.isDark(activity)) R.style.TdsTheme_Dark else R.style.TdsTheme).apply { requestWindowFeature(Window.FEATURE_NO_TITLE) }
        val actionsDensity = activity.resources.displayMetrics.density
        // Корень может взять фокус, чтобы при показе он не доставался полю заметки.
        val rootLayout = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            isFocusableInTouchMode = true
            setPadding((12 * actionsDensity).toInt(), (12 * actionsDensity).toInt(), (12 * actionsDensity).toInt(), (12 * actionsDensity).toInt())
            setBackgroundColor(activity.getColor(R.color.tds_surface))
            val titleHeader = TextView(activity, null, 0, R.style.TdsHeading).apply {
                setText(R.string.support_report_title)
                textSize = 20f
                setPadding(0, 0, 0, (12 * actionsDensity).toInt())
            }
            addView(titleHeader, LinearLayout.LayoutParams(-1, -2))
            val contentScrollView = ScrollView(activity).apply { addView(contentView); isFocusableInTouchMode = true }
            // Zero height with weight 1 lets the scrollable report take all space left after the
            // title and the wrap-height action list.
            addView(contentScrollView, LinearLayout.LayoutParams(-1, 0, 1f))
        }
        val actionsLayout = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
        }
        // Each action becomes a full-width button at least 48 dp tall, stacked vertically in the
        // order the actions are added.
        fun addAction(label: String, onClick: () -> Unit) {
            actionsLayout.addView(Button(activity, null, 0, R.style.TdsButton).apply {
                text = label
                minHeight = (48 * actionsDensity).toInt()
                minimumHeight = minHeight
                setOnClickListener { onClick() }
            }, LinearLayout.LayoutParams(-1, -2))
        }
        addAction("Скопировать") {
            // Ownership is checked at click time, because the session can change while the dialog
            // stays open; an expired dialog sends nothing.
            if (!stillOwn(activity, owner)) { showExpired(activity); dialog.dismiss(); return@addAction }
            val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // The note is read when the button is pressed, so whatever the user has typed up to
            // that moment is included.
            clipboard.setPrimaryClip(ClipData.newPlainText("Диагностика ТСД", SupportReport.withNote(body, editText.text.toString())))
            Toast.makeText(activity, "Скопировано", Toast.LENGTH_SHORT).show()
            dialog.dismiss()
        }
        addAction("Выбрать приложение…") {
            if (!stillOwn(activity, owner)) { showExpired(activity); dialog.dismiss(); return@addAction }
            // If starting the chooser throws, a toast suggests copying instead; the dialog is
            // dismissed in both cases.
            runCatching {
                activity.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_TEXT, SupportReport.withNote(body, editText.text.toString()))
                }, "Передать сообщение"))
            }.onFailure {
                Toast.makeText(
                    activity,
                    "Нет приложения для передачи. Можно скопировать текст.",
                    Toast.LENGTH_LONG
                ).show()
            }
            dialog.dismiss()
        }
        // `cancel` also ends in dismissal, so the focus-restoring listener runs after Cancel too.
        addAction("Отмена") { dialog.cancel() }
        // На маленьких экранах список действий прокручивается.
        val actionsScroll = ReportActionsScroll(activity).apply {
            addView(actionsLayout)
            isVerticalScrollBarEnabled = true
            isScrollbarFadingEnabled = false
        }
        rootLayout.addView(actionsScroll, LinearLayout.LayoutParams(-1, -2))
        dialog.setContentView(rootLayout, ViewGroup.LayoutParams(-1, -1))
        dialog.setOnDismissListener {
            // После закрытия фокус сканера возвращается, только если экран жив,
            // владелец не сменился и окно экрана снова в фокусе.
            activity.window.decorView.post {
                // Posting delays the check until the dialog has closed, so `hasWindowFocus`
                // reflects the screen window again rather than the dialog.
                if (stillOwn(activity, owner) && activity.hasWindowFocus()) ScanFeedback.focus(activity)
            }
        }
        // Keeps the soft keyboard hidden when the dialog opens and lets the layout shrink once the
        // keyboard appears.
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN or WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        dialog.show()
        // These window settings are applied after `show()`, once the dialog window is in use.
        dialog.window?.apply {
            // Окно диалога на весь экран с фоном поверхности.
            setBackgroundDrawable(ColorDrawable(activity.getColor(R.color.tds_surface)))
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
        // Gives focus to the focusable root so the note field does not take it and open the
        // keyboard.
        rootLayout.requestFocus()
    }

    /**
     * Диалог ещё действителен: экран не закрывается и владелец поддержки не сменился.
     */
    internal fun stillOwn(activity: Activity, owner: String?): Boolean =
        !activity.isFinishing && !activity.isDestroyed &&
            TsdDiagnostics.supportOwner() == owner

    /**
     * Uses the same message that `show` displays when the owner changes before the dialog opens.
     */
    internal fun showExpired(activity: Activity) {
        Toast.makeText(activity, "Сеанс изменился — откройте сообщение заново", Toast.LENGTH_LONG).show()
    }
}
