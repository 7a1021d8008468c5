/*
 * Draws the update progress: a dark background, a grey track along the bottom third that fills
 * green by percent, and above it the status text with the percent on the left and the size on the
 * right. The setters may run on worker threads. The fields are therefore volatile, and
 * postInvalidate, not invalidate, queues the redraw on the UI thread.
 */
package com.quararex.zuqiushijie;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 更新进度条: 状态, 百分比和已下载大小. 部分调用来自工作线程.
 */
public class UpdateProgressBar extends View {
    /**
     * Stays 0 until the first setUpdateStatus, so the default text is shown until then.
     */
    private volatile int updateStatus = 0;
    private volatile int percent = 0;
    private volatile String updateSize = "";
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public UpdateProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** 1002 读取配置, 1003 下载更新包, 1004 解压更新包 */
    public void setUpdateStatus(int updateStatus) {
        this.updateStatus = updateStatus;
        // A new phase clears the size text, so the previous phase's size is not drawn with it.
        this.updateSize = "";
        postInvalidate();
    }

    /**
     * Expected to be 0 to 100, because the green fill is drawn w * percent / 100 wide.
     */
    public void setPercent(int percent) {
        this.percent = percent;
        postInvalidate();
    }

    public int getPercent() {
        return percent;
    }

    /** "x.xx MB/y.yy MB" */
    public void setUpdateSize(String updateSize) {
        this.updateSize = updateSize;
        postInvalidate();
    }

    public String getStatusText() {
        switch (updateStatus) {
            case 1002:
                return "正在读取配置";
            case 1003:
                return "正在下载更新";
            case 1004:
                return "正在解压更新";
            default:
                return "正在安装资源";
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth();
        float h = getHeight();
        canvas.drawColor(Color.rgb(0x21, 0x21, 0x21));
        paint.setColor(Color.rgb(0x55, 0x55, 0x55));
        // The track runs from two thirds of the height down to the bottom edge.
        canvas.drawRect(0, h * 2 / 3, w, h, paint);
        paint.setColor(Color.rgb(0x4c, 0xaf, 0x50));
        // Example: a width of 300 at 40 percent gives a fill ending at 300 * 40 / 100 = 120. The
        // math is in float because w is a float.
        canvas.drawRect(0, h * 2 / 3, w * percent / 100, h, paint);
        paint.setColor(Color.WHITE);
        // The text is one third of the view's height and its baseline is at half the height, so it
        // sits above the track.
        paint.setTextSize(h / 3);
        paint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(getStatusText() + " " + percent + "%", h / 6, h / 2, paint);
        paint.setTextAlign(Paint.Align.RIGHT);
        // Right alignment ends the size text h / 6 from the right edge, mirroring the left margin
        // of the status text.
        canvas.drawText(updateSize, w - h / 6, h / 2, paint);
    }
}
