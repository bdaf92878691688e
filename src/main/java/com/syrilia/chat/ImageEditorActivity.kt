/*
 * Hosts a full-screen image editor that takes a file path from the launching intent, shows the
 * decoded bitmap in a PhotoEditorView and returns the path of an edited copy to the caller. The
 * whole view tree is built in code by createLayout and its helpers. Those helpers also fill the
 * lateinit view and button fields, so createLayout has to run before setupPhotoEditor and
 * loadImage touch photoEditorView. Bottom-toolbar taps go through selectTool, which switches the
 * PhotoEditor's drawing mode or opens a text dialog. Send saves into the cache directory and
 * finishes with RESULT_OK; cancel simply finishes.
 */
package com.syrilia.chat

import android.app.AlertDialog
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import ja.burhanrashid52.photoeditor.PhotoEditor
import ja.burhanrashid52.photoeditor.PhotoEditorView
import java.io.File

class ImageEditorActivity : AppCompatActivity() {

    private lateinit var photoEditorView: PhotoEditorView
    private lateinit var photoEditor: PhotoEditor
    private lateinit var toolbarBottom: View
    
    private lateinit var btnClose: TextView
    private lateinit var btnSend: TextView
    private lateinit var btnBrush: View
    private lateinit var btnText: View
    private lateinit var btnEraser: View
    private lateinit var btnMosaic: View
    
    /**
     * Starts as NONE and is overwritten on every selectTool call.
     */
    private var currentTool: Tool = Tool.NONE
    
    /**
     * Intent extra keys: the caller sets EXTRA_IMAGE_PATH when launching, and reads
     * EXTRA_EDITED_PATH from the result intent after a successful save.
     */
    companion object {
        const val EXTRA_IMAGE_PATH = "image_path"
        const val EXTRA_EDITED_PATH = "edited_path"
    }

    /**
     * NONE is the initial value; each other constant is bound to one bottom-toolbar button.
     */
    enum class Tool {
        NONE, BRUSH, TEXT, ERASER, MOSAIC
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // 创建布局
        val layout = createLayout()
        // The layout is set before the extra is checked because createLayout assigns
        // photoEditorView and the button fields that the later setup calls dereference.
        setContentView(layout)
        
        // With no source path there is nothing to edit, so the activity closes with no result set
        // and the caller receives RESULT_CANCELED.
        val imagePath = intent.getStringExtra(EXTRA_IMAGE_PATH)
        if (imagePath == null) {
            finish()
            return
        }
        
        // photoEditor must exist before any tool button can be tapped, since selectTool uses the
        // lateinit field directly.
        setupPhotoEditor()
        loadImage(imagePath)
        setupToolbar()
    }

    /**
     * Stacks three children in one black ConstraintLayout: the editor spans from the parent top to
     * the bottom toolbar, the top bar is added later and so draws over the editor's top edge, and
     * the bottom toolbar is pinned to the parent bottom.
     */
    private fun createLayout(): View {
        // 使用 ConstraintLayout 作为容器
        val container = ConstraintLayout(this).apply {
            layoutParams = ConstraintLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            setBackgroundColor(Color.BLACK)
        }
        
        // 图片编辑区域
        photoEditorView = PhotoEditorView(this).apply {
            // A generated id is needed because ConstraintLayout constraints refer to sibling views
            // by id.
            id = View.generateViewId()
            layoutParams = ConstraintLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ConstraintLayout.LayoutParams.MATCH_CONSTRAINT
            ).apply {
                topToTop = ConstraintLayout.LayoutParams.PARENT_ID
                // This anchor points at no view yet; it is replaced further down once the bottom
                // toolbar has been given its id.
                bottomToTop = View.generateViewId() // 将在底部工具栏设置
                startToStart = ConstraintLayout.LayoutParams.PARENT_ID
                endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
            }
        }
        container.addView(photoEditorView)
        
        // 顶部工具栏（取消、发送）
        val topToolbar = createTopToolbar()
        topToolbar.id = View.generateViewId()
        // The cast works only because createTopToolbar gives its container
        // ConstraintLayout.LayoutParams; any other params type there would throw
        // ClassCastException.
        val topParams = topToolbar.layoutParams as ConstraintLayout.LayoutParams
        topParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
        topParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
        topParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
        container.addView(topToolbar)
        
        // 底部工具栏（画笔、文字、擦除、马赛克）
        toolbarBottom = createBottomToolbar()
        toolbarBottom.id = View.generateViewId()
        val photoEditorParams = photoEditorView.layoutParams as ConstraintLayout.LayoutParams
        // The editor's bottom edge is pinned to the toolbar's top, and its height is
        // MATCH_CONSTRAINT, so the image area stretches exactly down to where the 80dp toolbar
        // begins.
        photoEditorParams.bottomToTop = toolbarBottom.id
        val bottomParams = toolbarBottom.layoutParams as ConstraintLayout.LayoutParams
        bottomParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
        bottomParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
        bottomParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
        container.addView(toolbarBottom)
        
        return container
    }

    /**
     * Builds a 56dp bar with cancel at the start and send at the end, each centred vertically by
     * matching top and bottom constraints.
     */
    private fun createTopToolbar(): View {
        val container = ConstraintLayout(this).apply {
            layoutParams = ConstraintLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dpToPx(56)
            )
            setBackgroundColor(Color.parseColor("#1F1F1F"))
        }
        
        // 取消按钮
        btnClose = TextView(this).apply {
            id = View.generateViewId()
            text = "取消"
            textSize = 16f
            setTextColor(Color.WHITE)
            setPadding(dpToPx(16), dpToPx(16), dpToPx(16), dpToPx(16))
            // Finishing without setResult hands the caller RESULT_CANCELED and discards any edits.
            setOnClickListener { finish() }
        }
        val closeParams = ConstraintLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply {
            startToStart = ConstraintLayout.LayoutParams.PARENT_ID
            topToTop = ConstraintLayout.LayoutParams.PARENT_ID
            bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
        }
        container.addView(btnClose, closeParams)
        
        // 发送按钮
        btnSend = TextView(this).apply {
            id = View.generateViewId()
            text = "发送"
            textSize = 16f
            setTextColor(Color.parseColor("#07C160"))
            setPadding(dpToPx(16), dpToPx(16), dpToPx(16), dpToPx(16))
            setOnClickListener { saveAndFinish() }
        }
        val sendParams = ConstraintLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply {
            endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
            topToTop = ConstraintLayout.LayoutParams.PARENT_ID
            bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
        }
        container.addView(btnSend, sendParams)
        
        return container
    }

    private fun createBottomToolbar(): View {
        val container = ConstraintLayout(this).apply {
            layoutParams = ConstraintLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dpToPx(80)
            )
            setBackgroundColor(Color.parseColor("#1F1F1F"))
        }
        
        // The row is centred vertically inside the 80dp bar by constraining both its top and
        // bottom to the parent.
        val toolContainer = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = ConstraintLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                topToTop = ConstraintLayout.LayoutParams.PARENT_ID
                bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
                startToStart = ConstraintLayout.LayoutParams.PARENT_ID
                endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
            }
            setPadding(dpToPx(16), 0, dpToPx(16), 0)
        }
        
        // 创建工具按钮
        btnBrush = createToolButton("🖌️", "画笔")
        btnBrush.setOnClickListener { selectTool(Tool.BRUSH) }
        toolContainer.addView(btnBrush)
        
        btnText = createToolButton("📝", "文字")
        btnText.setOnClickListener { selectTool(Tool.TEXT) }
        toolContainer.addView(btnText)
        
        btnEraser = createToolButton("🧹", "橡皮擦")
        btnEraser.setOnClickListener { selectTool(Tool.ERASER) }
        toolContainer.addView(btnEraser)
        
        btnMosaic = createToolButton("🔲", "马赛克")
        btnMosaic.setOnClickListener { selectTool(Tool.MOSAIC) }
        toolContainer.addView(btnMosaic)
        
        container.addView(toolContainer)
        return container
    }

    /**
     * Width 0 with weight 1 means the width comes only from the weight, so these params only make
     * sense inside a horizontal LinearLayout such as the tool row.
     */
    private fun createToolButton(icon: String, text: String): View {
        return LinearLayout(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1f
            )
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(dpToPx(8), dpToPx(12), dpToPx(8), dpToPx(12))
            
            val iconView = TextView(context).apply {
                this.text = icon
                textSize = 24f
                gravity = Gravity.CENTER
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            }
            addView(iconView)
            
            val textView = TextView(context).apply {
                this.text = text
                textSize = 12f
                setTextColor(Color.WHITE)
                gravity = Gravity.CENTER
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    topMargin = dpToPx(4)
                }
            }
            addView(textView)
            
            tag = text
        }
    }

    /**
     * The editor starts in brush drawing mode, so strokes can be drawn before any tool button is
     * tapped; pinch scaling applies to text added later.
     */
    private fun setupPhotoEditor() {
        photoEditor = PhotoEditor.Builder(this, photoEditorView)
            .setPinchTextScalable(true)
            .build()
        
        // 默认使用画笔模式
        photoEditor.setBrushDrawingMode(true)
    }

    private fun loadImage(imagePath: String) {
        // decodeFile reads the whole file at full resolution.
        val bitmap = BitmapFactory.decodeFile(imagePath)
        photoEditorView.source.setImageBitmap(bitmap)
    }

    private fun setupToolbar() {
    }

    /**
     * Records the tool and reconfigures the shared photoEditor; every branch either turns drawing
     * mode on or off or switches to the eraser.
     */
    private fun selectTool(tool: Tool) {
        currentTool = tool
        
        when (tool) {
            Tool.BRUSH -> {
                photoEditor.setBrushDrawingMode(true)
                Toast.makeText(this, "画笔工具", Toast.LENGTH_SHORT).show()
            }
            Tool.TEXT -> {
                // Drawing is switched off first so touches do not leave brush strokes while the
                // text dialog is used.
                photoEditor.setBrushDrawingMode(false)
                // 显示文字输入对话框
                val editText = EditText(this).apply {
                    setPadding(16, 16, 16, 16)
                }
                
                AlertDialog.Builder(this)
                    .setTitle("输入文字")
                    .setView(editText)
                    .setPositiveButton("确定") { _, _ ->
                        val text = editText.text.toString()
                        // Blank or whitespace-only input, such as three spaces, adds nothing.
                        if (text.isNotBlank()) {
                            photoEditor.addText(text, Color.WHITE)
                        }
                    }
                    .setNegativeButton("取消", null)
                    .show()
            }
            Tool.ERASER -> {
                photoEditor.brushEraser()
                Toast.makeText(this, "橡皮擦工具", Toast.LENGTH_SHORT).show()
            }
            Tool.MOSAIC -> {
                photoEditor.setBrushDrawingMode(true)
                Toast.makeText(this, "马赛克工具（使用画笔涂抹）", Toast.LENGTH_SHORT).show()
            }
            Tool.NONE -> {
                photoEditor.setBrushDrawingMode(false)
            }
        }
    }

    /**
     * Writes the edited canvas to a JPEG in cacheDir, named edited_<millis>.jpg, so each save gets
     * its own file instead of overwriting the source.
     */
    private fun saveAndFinish() {
        try {
            val filePath = File(cacheDir, "edited_${System.currentTimeMillis()}.jpg").absolutePath
            
            photoEditor.saveAsFile(filePath, object : PhotoEditor.OnSaveListener {
                override fun onSuccess(imagePath: String) {
                    val resultIntent = Intent().apply {
                        putExtra(EXTRA_EDITED_PATH, imagePath)
                    }
                    // The path reported by the library's success callback is returned, which the
                    // caller reads under EXTRA_EDITED_PATH.
                    setResult(RESULT_OK, resultIntent)
                    finish()
                }
                
                // On failure the activity stays open, so the user keeps their edits and can press
                // send again.
                override fun onFailure(exception: Exception) {
                    Toast.makeText(this@ImageEditorActivity, "保存失败: ${exception.message}", Toast.LENGTH_SHORT).show()
                }
            })
        } catch (e: Exception) {
            // Catches exceptions thrown synchronously while starting the save, as opposed to those
            // reported through onFailure.
            Toast.makeText(this, "保存失败: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Truncates rather than rounds; at density 2.625, 56dp gives 147.0 and becomes 147px, while
     * 3dp gives 7.875 and becomes 7px.
     */
    private fun dpToPx(dp: Int): Int {
        val density = resources.displayMetrics.density
        return (dp * density).toInt()
    }
}
