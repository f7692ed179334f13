package com.github.sundeepk.compactcalendarview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Stand-in for CompactCalendarView of the "compact-calendar-view" library (sundeepk), written from
 * its only caller, HomeListFragment, which uses members no served version has. A month grid drawn
 * from java.util.Calendar: a row of weekday names, then the days of the shown month.
 *
 * Limits: the start limit date is the latest day that can be tapped, and the previous limit date
 * is a number of days back from it, the earliest day that can be tapped (30 gives today and the
 * 30 days before it). Days outside are drawn grey and ignore taps.
 *
 * One day is marked: the start limit date while the "check init first" flag is on (its initial
 * state), otherwise the chosen day (the current date, a tapped day or the custom date).
 */
public class CompactCalendarView extends View {

    public interface CompactCalendarViewListener {
        void onDayClick(Date dateClicked);

        void onMonthScroll(Date firstDayOfNewMonth);
    }

    private static final int ROWS = 7;
    private static final int ROW_HEIGHT_DP = 40;
    private static final long ANIMATION_MS = 300;
    private static final int TEXT_COLOR = 0xFF333333;
    private static final int WEEKDAY_COLOR = 0xFF888888;
    private static final int DISABLED_COLOR = 0xFFCCCCCC;
    private static final int MARK_COLOR = 0xFF2F7BCB;
    private static final int MARK_TEXT_COLOR = 0xFFFFFFFF;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Locale locale = Locale.getDefault();
    private boolean useThreeLetterAbbreviation;
    private boolean shouldScrollMonth = true;
    private boolean checkInitFirst = true;
    private Calendar month;
    private Date chosenDate;
    private Date startLimitDate;
    private int previousLimitDays = -1;
    private CompactCalendarViewListener listener;
    private float downX;

    public CompactCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14,
                getResources().getDisplayMetrics()));
        Date today = new Date();
        month = firstDayOfMonth(today);
        chosenDate = startOfDay(today);
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
        month = firstDayOfMonth(month.getTime());
        invalidate();
    }

    public void setUseThreeLetterAbbreviation(boolean useThreeLetterAbbreviation) {
        this.useThreeLetterAbbreviation = useThreeLetterAbbreviation;
        invalidate();
    }

    public void shouldScrollMonth(boolean shouldScrollMonth) {
        this.shouldScrollMonth = shouldScrollMonth;
    }

    public void setListener(CompactCalendarViewListener listener) {
        this.listener = listener;
    }

    /** Shows the month of the given date and makes that day the chosen one. */
    public void setCurrentDate(Date date) {
        month = firstDayOfMonth(date);
        chosenDate = startOfDay(date);
        invalidate();
    }

    public void setStartLimitDate(Date date) {
        startLimitDate = startOfDay(date);
        invalidate();
    }

    public void setPreviousLimitDate(int days) {
        previousLimitDays = days;
        invalidate();
    }

    public void setCheckinitfirst(boolean checkInitFirst) {
        this.checkInitFirst = checkInitFirst;
        invalidate();
    }

    /** Makes the given day the chosen one without changing the shown month. */
    public void setCustomdate(Date date) {
        chosenDate = startOfDay(date);
        invalidate();
    }

    public Date getFirstDayOfCurrentMonth() {
        return month.getTime();
    }

    public void showPreviousMonth() {
        scrollMonth(-1);
    }

    public void showNextMonth() {
        scrollMonth(1);
    }

    public void showCalendarWithAnimation() {
        animate().cancel();
        setAlpha(0f);
        setVisibility(VISIBLE);
        animate().alpha(1f).setDuration(ANIMATION_MS).start();
    }

    public void hideCalendarWithAnimation() {
        animate().cancel();
        animate().alpha(0f).setDuration(ANIMATION_MS).withEndAction(new Runnable() {
            @Override
            public void run() {
                setVisibility(GONE);
            }
        }).start();
    }

    private void scrollMonth(int months) {
        month.add(Calendar.MONTH, months);
        invalidate();
        if (listener != null) {
            listener.onMonthScroll(month.getTime());
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int rowHeight = (int) (ROW_HEIGHT_DP * getResources().getDisplayMetrics().density);
        int height = resolveSize(ROWS * rowHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cellWidth = cellWidth();
        float cellHeight = cellHeight();
        float textOffset = (paint.descent() + paint.ascent()) / 2;
        int firstDayOfWeek = calendar().getFirstDayOfWeek();

        String[] weekdays = new DateFormatSymbols(locale).getShortWeekdays();
        paint.setColor(WEEKDAY_COLOR);
        for (int column = 0; column < 7; column++) {
            String name = weekdays[(firstDayOfWeek - 1 + column) % 7 + 1];
            if (!useThreeLetterAbbreviation && name.length() > 1) {
                name = name.substring(0, 1);
            }
            canvas.drawText(name, getPaddingLeft() + (column + 0.5f) * cellWidth,
                    getPaddingTop() + 0.5f * cellHeight - textOffset, paint);
        }

        // The library draws separate indicators for today and for the selected day. This stub
        // marks a single day only.
        Date marked = checkInitFirst && startLimitDate != null ? startLimitDate : chosenDate;
        Calendar day = (Calendar) month.clone();
        int offset = leadingCells();
        int days = month.getActualMaximum(Calendar.DAY_OF_MONTH);
        for (int d = 1; d <= days; d++) {
            day.set(Calendar.DAY_OF_MONTH, d);
            int cell = offset + d - 1;
            float x = getPaddingLeft() + (cell % 7 + 0.5f) * cellWidth;
            float y = getPaddingTop() + (cell / 7 + 1.5f) * cellHeight;
            if (marked != null && sameDay(day.getTime(), marked)) {
                paint.setColor(MARK_COLOR);
                canvas.drawCircle(x, y, Math.min(cellWidth, cellHeight) * 0.4f, paint);
                paint.setColor(MARK_TEXT_COLOR);
            } else {
                paint.setColor(isSelectable(day.getTime()) ? TEXT_COLOR : DISABLED_COLOR);
            }
            canvas.drawText(String.valueOf(d), x, y - textOffset, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                return true;
            case MotionEvent.ACTION_UP:
                float dx = event.getX() - downX;
                // The library moves the month with the finger and animates it into place. In this
                // stub, a release more than a quarter of the width from the touch-down point swaps
                // the month at once, and a shorter drag counts as a tap. For example, on a
                // 400-pixel-wide view a drag longer than 100 pixels scrolls the month.
                if (shouldScrollMonth && Math.abs(dx) > getWidth() / 4f) {
                    scrollMonth(dx > 0 ? -1 : 1);
                    return true;
                }
                Date day = dayAt(event.getX(), event.getY());
                if (day != null && isSelectable(day)) {
                    chosenDate = day;
                    invalidate();
                    if (listener != null) {
                        listener.onDayClick(day);
                    }
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /** The day of the shown month under the point, or null outside the days. */
    private Date dayAt(float x, float y) {
        int column = (int) ((x - getPaddingLeft()) / cellWidth());
        int row = (int) ((y - getPaddingTop()) / cellHeight()) - 1;
        if (x < getPaddingLeft() || column > 6 || row < 0) {
            return null;
        }
        int d = row * 7 + column - leadingCells() + 1;
        if (d < 1 || d > month.getActualMaximum(Calendar.DAY_OF_MONTH)) {
            return null;
        }
        Calendar day = (Calendar) month.clone();
        day.set(Calendar.DAY_OF_MONTH, d);
        return day.getTime();
    }

    private boolean isSelectable(Date day) {
        if (startLimitDate == null) {
            return true;
        }
        if (day.after(startLimitDate)) {
            return false;
        }
        if (previousLimitDays >= 0) {
            Calendar earliest = calendar();
            earliest.setTime(startLimitDate);
            earliest.add(Calendar.DAY_OF_MONTH, -previousLimitDays);
            return !day.before(earliest.getTime());
        }
        return true;
    }

    /** Empty cells before day 1 in the first week row. */
    private int leadingCells() {
        return (month.get(Calendar.DAY_OF_WEEK) - calendar().getFirstDayOfWeek() + 7) % 7;
    }

    private float cellWidth() {
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / 7f;
    }

    private float cellHeight() {
        return (getHeight() - getPaddingTop() - getPaddingBottom()) / (float) ROWS;
    }

    private Calendar calendar() {
        return Calendar.getInstance(locale);
    }

    private Calendar firstDayOfMonth(Date date) {
        Calendar c = calendar();
        c.setTime(startOfDay(date));
        c.set(Calendar.DAY_OF_MONTH, 1);
        return c;
    }

    private Date startOfDay(Date date) {
        Calendar c = calendar();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    private boolean sameDay(Date a, Date b) {
        return startOfDay(a).getTime() == startOfDay(b).getTime();
    }
}
