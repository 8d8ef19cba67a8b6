package com.raltedor.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.raltedor.includes.tools.Tools;

import java.util.ArrayList;
import java.util.List;

/**
 * View the customer signs on with a finger. The signature is its strokes, each a list of points
 * in whole pixels. getPointsText() writes them as "x,y" pairs, joined by ";" within a stroke and
 * by "|" between strokes, and draw(String) reads that text back, so a stored signature shows
 * again as it was drawn (scaled down when the view is smaller). Read-only until setReadonly(false).
 */
public class SignatureView extends View {

    List<List<Point>> strokes = new ArrayList<List<Point>>();
    Boolean readonly = true;
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SignatureView(Context context) {
        super(context);
        init();
    }

    public SignatureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Tools.dip(2));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    public void setReadonly(Boolean b) {
        readonly = b;
    }

    public void clear() {
        strokes.clear();
        invalidate();
    }

    public String getPointsText() {
        StringBuilder text = new StringBuilder();
        for (List<Point> stroke : strokes) {
            if (text.length() > 0) text.append('|');
            for (int i = 0; i < stroke.size(); i++) {
                if (i > 0) text.append(';');
                text.append(stroke.get(i).x).append(',').append(stroke.get(i).y);
            }
        }
        return text.toString();
    }

    /**
     * Shows the strokes of a text written by getPointsText(), in place of the current ones.
     */
    public void draw(String points_text) {
        strokes.clear();
        if (points_text != null && points_text.length() > 0) {
            for (String stroke_text : points_text.split("\\|")) {
                List<Point> stroke = new ArrayList<Point>();
                for (String point : stroke_text.split(";")) {
                    String[] xy = point.split(",");
                    stroke.add(new Point(Integer.parseInt(xy[0].trim()), Integer.parseInt(xy[1].trim())));
                }
                strokes.add(stroke);
            }
        }
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (readonly) return false;
        if (event.getAction() == MotionEvent.ACTION_DOWN) strokes.add(new ArrayList<Point>());
        if (strokes.isEmpty()) return false;
        List<Point> stroke = strokes.get(strokes.size() - 1);
        for (int h = 0; h < event.getHistorySize(); h++) {
            add(stroke, event.getHistoricalX(h), event.getHistoricalY(h));
        }
        add(stroke, event.getX(), event.getY());
        invalidate();
        return true;
    }

    private void add(List<Point> stroke, float x, float y) {
        Point p = new Point(Math.round(x), Math.round(y));
        // A finger at rest repeats its point.
        if (stroke.isEmpty() || !stroke.get(stroke.size() - 1).equals(p)) stroke.add(p);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int max_x = 1;
        int max_y = 1;
        for (List<Point> stroke : strokes) {
            for (Point p : stroke) {
                max_x = Math.max(max_x, p.x);
                max_y = Math.max(max_y, p.y);
            }
        }
        float s = Math.min(1f, Math.min((float) getWidth() / max_x, (float) getHeight() / max_y));
        canvas.save();
        canvas.scale(s, s);
        for (List<Point> stroke : strokes) {
            Path path = new Path();
            path.moveTo(stroke.get(0).x, stroke.get(0).y);
            // A single point still shows as a dot.
            path.lineTo(stroke.get(0).x + 0.1f, stroke.get(0).y);
            for (Point p : stroke) path.lineTo(p.x, p.y);
            canvas.drawPath(path, paint);
        }
        canvas.restore();
    }
}
