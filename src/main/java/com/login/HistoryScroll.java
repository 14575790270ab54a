/*
 * Shows a randomly chosen title and text pair read from the history.csv asset: the title is
 * stacked one character per line and the text is cut into 12-character pieces spread over eleven
 * line views that fade in one after another. The asset is read lazily on the first setHistory call
 * and kept in two parallel lists that share indices. showHistoryDisplay draws one pair, and
 * mUpdateAction, when posted to mHandler, draws a new pair and reposts itself. stopHistoryDisplay
 * removes any pending post of that runnable.
 */
package com.login;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenlaria.yksg.uc.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class HistoryScroll extends RelativeLayout {

  private TextView mTitle;
  /**
   * The eleven line views in the order of the ids array. runAnimation assumes the visible ones
   * form a prefix of this list.
   */
  private List<TextView> mLineList;
  /**
   * Parallel to mContentList: the title at index i belongs to the text at index i. Both stay null
   * until loadHistory first runs.
   */
  private List<String> mTitleList;
  private List<String> mContentList;
  private static final int ANIMATION_DURATION = 1000;
  /**
   * Text longer than 11 * 12 = 132 characters yields more pieces than there are line views, so
   * only the first eleven pieces are shown.
   */
  private static final int MAX_LINE_CHAR = 12;
  Runnable mUpdateAction = new Runnable() {

    @Override
    public void run() {
      setHistory();
      // The delay is 1000 * 12 + 2000 = 14000 ms between redraws.
      mHandler.postDelayed(mUpdateAction, ANIMATION_DURATION * MAX_LINE_CHAR + 2000);
    }
  };
  private Handler mHandler = new Handler();
  private boolean mRunning = false;

  public HistoryScroll(Context context, AttributeSet attrs) {
    super(context, attrs);
    LayoutInflater layoutInflater =
        (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View view = layoutInflater.inflate(R.layout.view_history_scroll, this);

    mTitle = (TextView)view.findViewById(R.id.book_title);

    // The array order fixes line order, which also sets each line's fade-in start offset.
    int[] ids =
        {R.id.book_line_1, R.id.book_line_2, R.id.book_line_3, R.id.book_line_4, R.id.book_line_5,
         R.id.book_line_6, R.id.book_line_7, R.id.book_line_8, R.id.book_line_9, R.id.book_line_10,
         R.id.book_line_11};

    mLineList = new ArrayList<TextView>();
    int len = ids.length;
    for (int i = 0; i < len; i++) {
      TextView line = (TextView)view.findViewById(ids[i]);
      mLineList.add(line);
    }
  }

  public void showHistoryDisplay() {
    setHistory();
  }

  public void stopHistoryDisplay() {
    mRunning = false;
    mHandler.removeCallbacks(mUpdateAction);
  }

  private void loadHistory() {
    // Both lists are created before reading, so a failed read leaves them empty rather than null,
    // and the asset is not read again.
    if (mTitleList == null || mContentList == null) {
      mTitleList = new ArrayList<String>();
      mContentList = new ArrayList<String>();

      InputStream is = null;
      BufferedReader bufferedReader = null;

      try {
        is = getResources().getAssets().open("history.csv");
        bufferedReader = new BufferedReader(new InputStreamReader(is));
        // skip the header line
        bufferedReader.readLine();
        String str = "";
        while ((str = bufferedReader.readLine()) != null) {
          // Rows with no comma, or with more than one comma, do not split into exactly two fields
          // and are dropped.
          String[] infos = str.split(",");
          if (infos.length == 2) {
            mTitleList.add(infos[0]);
            mContentList.add(infos[1]);
          }
        }
      } catch (IOException e) {
        e.printStackTrace();
      } finally {
        if (is != null) {
          try {
            is.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
        if (bufferedReader != null) {
          try {
            bufferedReader.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }
    }

  }

  private void setHistory() {
    loadHistory();
    int number = mTitleList.size();
    // With no rows loaded, the views keep their current text and no animation runs.
    if (number > 0) {
      // Math.random() is in [0, 1), so the index falls in 0..number-1. For example, with 5 rows it
      // is 0 to 4.
      int index = (int)(number * Math.random());
      String title = mTitleList.get(index);
      StringBuffer buf = new StringBuffer();
      int charNumber = title.length();
      // Puts a newline between characters, so "ABC" becomes "A\nB\nC".
      for (int j = 0; j < charNumber; j++) {
        if (j != 0) {
          buf.append("\n");
        }
        buf.append(title.substring(j, j + 1));
      }
      mTitle.setText(buf.toString());
      String content = mContentList.get(index);
      List<String> lineContentList = new ArrayList<String>();
      int contentLength = content.length();
      // This is ceiling division. For example, 25 characters gives (25 + 11) / 12 = 3 pieces:
      // 0-12, 12-24 and 24-25. Empty text gives 0 pieces and hides every line.
      int lineNumber = (contentLength + MAX_LINE_CHAR - 1) / MAX_LINE_CHAR;
      for (int i = 0; i < lineNumber; i++) {
        int min = i * MAX_LINE_CHAR;
        int max = i * MAX_LINE_CHAR + MAX_LINE_CHAR;
        if (max > contentLength) {
          max = contentLength;
        }
        String lineContent = content.substring(min, max);
        lineContentList.add(lineContent);
      }

      int allLineNumber = mLineList.size();
      for (int i = 0; i < allLineNumber; i++) {
        TextView line = mLineList.get(i);
        if (i < lineNumber) {
          line.setVisibility(View.VISIBLE);
          line.setText(lineContentList.get(i));
        } else {
          // INVISIBLE rather than GONE keeps the unused lines' space in the layout.
          line.setVisibility(View.INVISIBLE);
        }
      }

      runAnimation();
    }
  }

  private void runAnimation() {
    int size = mLineList.size();

    for (int i = 0; i < size; i++) {
      TextView line = mLineList.get(i);
      // Because setHistory makes the visible lines a contiguous prefix, the loop can stop at the
      // first hidden one.
      if (line.getVisibility() == View.VISIBLE) {
        AlphaAnimation aa = new AlphaAnimation(0.0f, 1.0f);
        aa.setDuration(ANIMATION_DURATION);
        // Line i starts fading in after i * 1000 ms, so three lines are all fully shown at 3000
        // ms.
        aa.setStartOffset(i * ANIMATION_DURATION);
        line.setAnimation(aa);
        aa.start();
      } else {
        break;
      }

    }
  }

}
