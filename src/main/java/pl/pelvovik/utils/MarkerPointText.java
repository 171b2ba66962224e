/*
 * Draws a text label next to an osmdroid marker on a translucent white rounded box. Text wider
 * than the given size is wrapped word by word into several lines. setSize must give a positive
 * width before any label appears, and setPositionPixelsX sets how far left of the marker point the
 * label starts. Taps on the marker go to an optional OnMarkerPointTextClick listener, or fall back
 * to the default marker click.
 */
package pl.pelvovik.utils;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.bonuspack.overlays.Marker;
import org.osmdroid.views.MapView;

import pl.pelvovik.interfaces.OnMarkerPointTextClick;

public class MarkerPointText extends Marker{

  private String mTitleText;
  private float mTextSize;
  protected Paint mTextPaint;
  /**
   * Horizontal offset, in pixels, from the marker point back to the label's left edge. It is also
   * counted against mSize when lines wrap.
   */
  private int mPositionPixelsX;
  /**
   * Available width in pixels. While it stays 0, draw renders only the marker and no label.
   */
  private int mSize = 0;
  private int mPlusMarker = 0;
  private OnMarkerPointTextClick mOnMarkerPointTextClick;

  public MarkerPointText (MapView mapView, String number, float textSize, int plusMarker) {
    super(mapView);

    mTextSize = textSize;
    mTextPaint = new Paint();
    mTextPaint.setColor(Color.BLACK);
    mTextPaint.setTextSize(textSize);
    mTextPaint.setFakeBoldText(true);
    mTextPaint.setTextAlign(Paint.Align.LEFT);
    mTextPaint.setAntiAlias(true);

    mTitleText = number;
    mPlusMarker = plusMarker;
  }

  @Override
  public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    // The marker is drawn first so the label box lands on top of it. mPositionPixels, the marker's
    // screen point, anchors every label coordinate below.
    super.draw(canvas, mapView, shadow);
    if (mSize > 0 && mTitleText != null && !mTitleText.isEmpty()) {
      // Text width plus plusMarker on each side. Wrapping starts once this reaches mSize.
      float textSizePixels = mTextPaint.measureText(mTitleText) + mPlusMarker*2;
      // Text does not fit into the available size: wrap it into several lines
      if (!(mSize > textSizePixels)) {
        Paint rectPaint = new Paint();
        String[] splitString = mTitleText.split(" ");
        List<String> titleLines = new ArrayList<>();
        String tempString = "";
        for (String word : splitString) {
          // A word joins the current line while offset plus line width stays under mSize. With
          // mSize 300 and offset 50, a line grows until adding the next word would reach 250 px,
          // and that word then starts a new line. Lines keep the leading space they were built
          // with.
          if (mSize > mPositionPixelsX + mTextPaint.measureText(tempString + " " + word)) {
            tempString += " " + word;
          } else {
            titleLines.add(tempString);
            tempString = " " + word;
          }
        }
        titleLines.add(tempString);
        // Picks the line with the most characters, and the box width is then measured from that
        // line.
        int maxLineLength = titleLines.get(0).length();
        int maxLineLengthIndex = 0;
        for (int i = 0; i < titleLines.size(); i++) {
          if (titleLines.get(i).length() > maxLineLength) {
            maxLineLength = titleLines.get(i).length();
            maxLineLengthIndex = i;
          }
        }

        rectPaint.setColor(Color.argb(127,255,255,255));
        rectPaint.setStrokeWidth(0);
        // For n lines with text size s, the box spans y - 2s to y + s(n - 1.25). With s = 20 and 3
        // lines, that is y - 40 to y + 35.
        RectF rectBounds = new RectF(mPositionPixels.x - mPositionPixelsX, mPositionPixels.y - mTextSize - mTextSize,
            mPositionPixels.x - mPositionPixelsX + mTextPaint.measureText(titleLines.get(maxLineLengthIndex)) + 15f,
            (float) (mPositionPixels.y + mTextSize * (titleLines.size() - 1 - 0.25)));
        int cornerRadius = 15;
        canvas.drawRoundRect(rectBounds, cornerRadius, cornerRadius, rectPaint);

        for (int i = 0; i < titleLines.size(); i++) {
          // Line i has its baseline at y + s(i - 0.75). With s = 20, three lines sit at y - 15, y
          // + 5 and y + 25, inside the box above.
          canvas.drawText(titleLines.get(i), mPositionPixels.x - mPositionPixelsX,
              (float) mPositionPixels.y + (float) (mTextSize * (-1 + i + 0.25)), mTextPaint);
        }
      } else {
        Paint rectPaint = new Paint();
        rectPaint.setColor(Color.argb(127,255,255,255));
        // The single-line box runs from one text size above the marker point to a quarter below
        // it, and is 15 px wider than the text.
        RectF rectBounds = new RectF(mPositionPixels.x - mPositionPixelsX, mPositionPixels.y - mTextSize,
            mPositionPixels.x - mPositionPixelsX + mTextPaint.measureText(mTitleText) + 15f,
            (float) (mPositionPixels.y + mTextSize * (1 - 0.75)));
        int cornerRadius = 15;
        canvas.drawRoundRect(rectBounds, cornerRadius, cornerRadius, rectPaint);

        canvas.drawText(mTitleText, mPositionPixels.x - mPositionPixelsX , mPositionPixels.y, mTextPaint);
      }
    }
  }

  public void setSize(int size) {
    mSize = size;
  }

  public String getNumber() {
    return mTitleText;
  }

  public void setNumber(String number) {
    mTitleText = number;
  }

  public void setOnMarkerPointTextClickListener(OnMarkerPointTextClick listener) {
    mOnMarkerPointTextClick = listener;
  }

  public void setPositionPixelsX(int positionPixelsX){
    mPositionPixelsX = positionPixelsX;
  }

  /**
   * Does not draw anything. It runs the default marker click action for this marker and returns
   * its result.
   */
  public boolean draw(MapView mapView) {
    return onMarkerClickDefault(this, mapView);
  }

  @Override
  public boolean onSingleTapConfirmed(MotionEvent event, MapView mapView) {
    // Only taps that hit this marker are handled. Any other tap returns false, so other overlays
    // can still receive it.
    boolean touched = hitTest(event, mapView);
    if (touched) {
      if (mOnMarkerPointTextClick == null) {
        return onMarkerClickDefault(this, mapView);
      } else {
        return mOnMarkerPointTextClick.onMarkerPointTextClick(this, mapView);
      }
    } else
      return false;
  }
}
