/*
 * Drives a RecyclerView form for choosing when a broadcast is sent: a start date and time, a
 * repeat interval, weekdays for weekly repeats, and an optional end date. The adapter holds every
 * choice in its own fields. buildItems turns the current repeat interval and repetition end into a
 * flat list of rows, and a click that changes the form's shape rebuilds that list and refreshes
 * the view. Calendar rows write the picked dates and times into the startDate and cancelDate
 * calendars, which are seeded either from an existing broadcast or from the current time. Callers
 * read the result back through getters such as getUTCStartDate, getCancelDate, getRepeatInterval
 * and isScheduled.
 */
package swipe.android.titanHst.adapters.broadcasts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CalendarView;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.WordUtils;

import swipe.android.titanHst.R;
import swipe.android.titanHst.model.TitanScheduledBroadcastRepeatInterval;
import swipe.android.titanHst.model.TitanScheduledBroadcastWeekday;
import swipe.android.titanHst.model.broadcasts.TitanBroadcastMessage;

/**
 * View types are plain ints shared by buildItems, onCreateViewHolder, onBindViewHolder and the
 * view holder: 11 is a section header, 21 is a calendar with a time picker, and 3 is a tappable
 * option row with a checkbox.
 */
public class ScheduleBroadcastAdapter extends
        RecyclerView.Adapter<ScheduleBroadcastAdapter.ScheduleBroadcastViewHolder>
{
    private Context context;
    private List<ScheduleBroadcastItem> items;
    private TitanBroadcastMessage broadcastMessage;
    private TitanScheduledBroadcastRepeatInterval repeatInterval = TitanScheduledBroadcastRepeatInterval.NEVER;
    private Calendar cancelDate = Calendar.getInstance();
    private Calendar startDate = Calendar.getInstance();
    private RepetitionEnd repetitionEnd = RepetitionEnd.CANCELLED;
    private List<TitanScheduledBroadcastWeekday> weekdays = new ArrayList<>();
    /**
     * The four hour and minute fields use -1 to mean no pending value. A value other than -1 is
     * pushed into the matching time picker on its next bind and then reset.
     */
    private int startHour = -1;
    private int startMinute = -1;
    private int endHour = -1;
    private int endMinute = -1;
    /**
     * today is refreshed on every calendar bind, so the minimum selectable date follows the
     * current time.
     */
    private Date today;
    private boolean scheduled = true;
    /**
     * This formatter is shared by both UTC getters, and each of them sets its zone to UTC before
     * use.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

    public ScheduleBroadcastAdapter(Context context, boolean reschedule,
                                    TitanBroadcastMessage broadcast)
    {
        this.context = context;
        this.today = new Date();
        // The initial state must be set before buildItems runs, because the rows it builds depend
        // on repeatInterval and repetitionEnd.
        if (reschedule)
        {
            broadcastMessage = broadcast;
            setupRescheduleBroadcast();
        }
        else
            calculateFutureStartEndTimes();

        this.items = buildItems();
    }

    public enum RepetitionEnd
    {
        CANCELLED, SET_DATE;
    }

    /**
     * Each option row carries at most one of the three enum values. onBindViewHolder checks which
     * one is non-null to decide what the row's checkbox reflects and what a tap changes.
     */
    private class ScheduleBroadcastItem
    {
        final int viewType;
        final String title;
        final TitanScheduledBroadcastRepeatInterval repetitionInterval;
        final TitanScheduledBroadcastWeekday weekday;
        final RepetitionEnd repetitionEnd;

        ScheduleBroadcastItem(String title, int viewType)
        {
            this.viewType = viewType;
            this.title = title;
            this.repetitionInterval = null;
            this.weekday = null;
            this.repetitionEnd = null;
        }

        ScheduleBroadcastItem(TitanScheduledBroadcastRepeatInterval interval)
        {
            this.viewType = 3;
            this.repetitionInterval = interval;
            this.title = interval.toString();
            this.weekday = null;
            this.repetitionEnd = null;
        }

        ScheduleBroadcastItem(TitanScheduledBroadcastWeekday weekday)
        {
            this.viewType = 3;
            this.repetitionInterval = null;
            this.title = weekday.toString();
            this.weekday = weekday;
            this.repetitionEnd = null;
        }

        ScheduleBroadcastItem(RepetitionEnd repetitionEnd)
        {
            this.viewType = 3;
            this.repetitionInterval = null;
            this.title = repetitionEnd.toString();
            this.weekday = null;
            this.repetitionEnd = repetitionEnd;
        }
    }

    public List<ScheduleBroadcastItem> buildItems()
    {
        List<ScheduleBroadcastItem> itemList = new ArrayList<ScheduleBroadcastItem>();

        // The zone is set again on every rebuild so that later field edits are read in the
        // device's current default zone.
        startDate.setTimeZone(TimeZone.getDefault());
        cancelDate.setTimeZone(TimeZone.getDefault());

        itemList.add(new ScheduleBroadcastItem(getStringResource(R.string.schedule_a_time).toUpperCase(), 11));
        // The title of a calendar row is compared against this same string later to tell the start
        // calendar apart from the cancel-date calendar. Header rows use the upper-cased form, but
        // they have a different view type, so they never reach that check.
        itemList.add(new ScheduleBroadcastItem(getStringResource(R.string.schedule_a_time), 21));

        itemList.add(new ScheduleBroadcastItem(getStringResource(R.string.repeat).toUpperCase(), 11));
        itemList.add(new ScheduleBroadcastItem(TitanScheduledBroadcastRepeatInterval.NEVER));
        itemList.add(new ScheduleBroadcastItem(TitanScheduledBroadcastRepeatInterval.DAILY));
        itemList.add(new ScheduleBroadcastItem(TitanScheduledBroadcastRepeatInterval.WEEKLY));
        itemList.add(new ScheduleBroadcastItem(TitanScheduledBroadcastRepeatInterval.MONTHLY));
        itemList.add(new ScheduleBroadcastItem(TitanScheduledBroadcastRepeatInterval.ANNUALLY));

        // Weekday rows appear only for a weekly repeat. For example, switching from DAILY to
        // WEEKLY adds a header and seven rows.
        if (repeatInterval == TitanScheduledBroadcastRepeatInterval.WEEKLY)
        {
            itemList.add(new ScheduleBroadcastItem(getStringResource(R.string.days_repeated).toUpperCase(), 11));
            itemList.add(new ScheduleBroadcastItem(TitanScheduledBroadcastWeekday.SUNDAY));
            itemList.add(new ScheduleBroadcastItem(TitanScheduledBroadcastWeekday.MONDAY));
            itemList.add(new ScheduleBroadcastItem(TitanScheduledBroadcastWeekday.TUESDAY));
            itemList.add(new ScheduleBroadcastItem(TitanScheduledBroadcastWeekday.WEDNESDAY));
            itemList.add(new ScheduleBroadcastItem(TitanScheduledBroadcastWeekday.THURSDAY));
            itemList.add(new ScheduleBroadcastItem(TitanScheduledBroadcastWeekday.FRIDAY));
            itemList.add(new ScheduleBroadcastItem(TitanScheduledBroadcastWeekday.SATURDAY));
        }
        // The repeat-until section and its optional cancel-date calendar are only offered when the
        // broadcast repeats, which matches the getters returning no cancel date for NEVER.
        if (repeatInterval != TitanScheduledBroadcastRepeatInterval.NEVER)
        {
            itemList.add(new ScheduleBroadcastItem(getStringResource(R.string.repeat_until).toUpperCase(), 11));
            itemList.add(new ScheduleBroadcastItem(RepetitionEnd.CANCELLED));
            itemList.add(new ScheduleBroadcastItem(RepetitionEnd.SET_DATE));
            if (repetitionEnd == RepetitionEnd.SET_DATE)
            {
                itemList.add(new ScheduleBroadcastItem(getStringResource(R.string.cancel_date), 21));
            }
        }
        return itemList;
    }

    @Override
    public ScheduleBroadcastViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        int layout = 0;
        switch (viewType)
        {
            case 11:
                layout = R.layout.section_header_small;
                break;
            case 3:
                layout = R.layout.item_response;
                break;
            case 21:
                layout = R.layout.item_calendar;
                break;
        }
        // A viewType outside 11, 3 and 21 leaves layout at 0.
        View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        return new ScheduleBroadcastViewHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(@androidx.annotation.NonNull ScheduleBroadcastViewHolder holder,
                                 int position)
    {
        ScheduleBroadcastItem item = items.get(position);
        switch (item.viewType)
        {
            case 11:
                holder.titleText.setText(item.title);
                break;
            case 21:
                // The minimum date is set to the current moment, so days before today cannot be
                // picked.
                today = new Date();
                holder.calendarView.setMinDate(today.getTime());
                holder.calendarView.setOnDateChangeListener((view, year, month, day) ->
                {
                    // The date listener changes only the day, month and year. Hour and minute come
                    // separately from the time picker through onTimeChanged.
                    if (item.title.equals(getStringResource(R.string.schedule_a_time)))
                    {
                        startDate.setTimeZone(TimeZone.getDefault());
                        startDate.set(Calendar.DAY_OF_MONTH, day);
                        startDate.set(Calendar.MONTH, month);
                        startDate.set(Calendar.YEAR, year);
                    }
                    else
                    {
                        cancelDate.setTimeZone(TimeZone.getDefault());
                        cancelDate.set(Calendar.DAY_OF_MONTH, day);
                        cancelDate.set(Calendar.MONTH, month);
                        cancelDate.set(Calendar.YEAR, year);
                    }
                });
                // The old listener is removed first because views are recycled. Without this, the
                // setCurrentHour and setCurrentMinute calls below could fire a listener left over
                // from an earlier bind and write into the wrong calendar.
                holder.timePicker.setOnTimeChangedListener(null);
                if (!item.title.equals(getStringResource(R.string.schedule_a_time)))
                {
                    if (endMinute != -1 && endHour != -1)
                    {
                        holder.timePicker.setCurrentHour(endHour);
                        holder.timePicker.setCurrentMinute(endMinute);
                        onTimeChanged(item, endHour, endMinute);
                        endHour = -1;
                        endMinute = -1;
                    }
                    holder.calendarView.setDate(cancelDate.getTimeInMillis());
                }
                else
                {
                    if (startMinute != -1 && startHour != -1)
                    {
                        holder.timePicker.setCurrentHour(startHour);
                        holder.timePicker.setCurrentMinute(startMinute);
                        onTimeChanged(item, startHour, startMinute);
                        startHour = -1;
                        startMinute = -1;
                    }
                    holder.calendarView.setDate(startDate.getTimeInMillis());
                }

                holder.timePicker.setOnTimeChangedListener((timePicker, selectedHour,
                                                            selectedMinute) ->
                        onTimeChanged(item, selectedHour, selectedMinute));
                break;
            case 3:
                // Each branch disables direct checkbox clicks, so the row's click listener is the
                // only path that changes state.
                if (item.repetitionEnd != null)
                {
                    holder.titleText.setText(getString(item.repetitionEnd));
                    holder.selectionCheckbox.setClickable(false);
                    holder.selectionCheckbox.setChecked(item.repetitionEnd == repetitionEnd);
                    holder.selectionView.setOnClickListener(view ->
                    {
                        // The field is assigned before optionClicked runs, so the rebuild it may
                        // trigger already sees the new choice. For example, picking SET_DATE adds
                        // the cancel-date calendar row.
                        repetitionEnd = item.repetitionEnd;
                        optionClicked(holder);

                    });
                }
                else if (item.repetitionInterval != null)
                {
                    holder.titleText.setText(WordUtils.capitalize(item.repetitionInterval.name().toLowerCase
                            ()));
                    holder.selectionCheckbox.setClickable(false);
                    holder.selectionCheckbox.setChecked(item.repetitionInterval == repeatInterval);
                    holder.selectionView.setOnClickListener(view ->
                    {
                        repeatInterval = item.repetitionInterval;
                        optionClicked(holder);

                    });
                }
                else if (item.weekday != null)
                {
                    holder.titleText.setText(WordUtils.capitalize(item.weekday.name().toLowerCase()));
                    holder.selectionCheckbox.setClickable(false);
                    holder.selectionCheckbox.setChecked(weekdays.contains(item.weekday));
                    holder.selectionView.setOnClickListener(view ->
                            onWeekdayClicked(item.weekday, holder));
                }
                else
                {
                    holder.titleText.setText(item.title);
                    holder.selectionCheckbox.setClickable(false);
                    // Rows with none of the three enum values toggle the scheduled flag. A title
                    // equal to the send_now string means "not scheduled".
                    if (item.title.equals(getStringResource(R.string.send_now)))
                    {
                        holder.selectionCheckbox.setChecked(!scheduled);
                        holder.selectionView.setOnClickListener(view ->
                        {
                            scheduled = false;
                            optionClicked(holder);
                        });
                    }
                    else
                    {
                        holder.selectionCheckbox.setChecked(scheduled);
                        holder.selectionView.setOnClickListener(view ->
                        {
                            scheduled = true;
                            optionClicked(holder);

                        });
                    }
                }
                break;
        }
    }

    /**
     * Tapping an option that is already checked does nothing. Otherwise the checkbox is ticked and
     * the rows are rebuilt from the updated fields, because a new interval or end choice can add
     * or remove whole sections. The full refresh also unticks the previously selected sibling.
     */
    private void optionClicked(ScheduleBroadcastViewHolder holder)
    {
        if (!holder.selectionCheckbox.isChecked())
        {
            holder.selectionCheckbox.setChecked(true);
            items = buildItems();
            notifyDataSetChanged();
        }
    }

    /**
     * Weekdays toggle independently of one another. The list shape does not change, so a refresh
     * is enough and no rebuild is needed.
     */
    private void onWeekdayClicked(TitanScheduledBroadcastWeekday weekday,
                                  ScheduleBroadcastViewHolder holder)
    {
        if (weekdays.contains(weekday))
        {
            weekdays.remove(weekday);
            holder.selectionCheckbox.setChecked(false);
        }
        else
        {
            weekdays.add(weekday);
            holder.selectionCheckbox.setChecked(true);
        }
        notifyDataSetChanged();
    }

    @SuppressWarnings("deprecation")
    public void setupRescheduleBroadcast()
    {
        // The hour and minute are also copied into the pending fields so that the first bind of
        // the start calendar shows them in the time picker.
        startDate.setTime(broadcastMessage.scheduledTime);
        startHour = broadcastMessage.scheduledTime.getHours();
        startMinute = broadcastMessage.scheduledTime.getMinutes();

        if (broadcastMessage.scheduledEndTime != null)
        {
            repetitionEnd = RepetitionEnd.SET_DATE;
            cancelDate.setTime(broadcastMessage.scheduledEndTime);
            endHour = broadcastMessage.scheduledEndTime.getHours();
            endMinute = broadcastMessage.scheduledEndTime.getMinutes();
        }
        else
        {
            repetitionEnd = RepetitionEnd.CANCELLED;
        }

        // A blank string, or the literal text "null", leaves repeatInterval at NEVER.
        if (StringUtils.isNotEmpty(broadcastMessage.scheduleInterval) && !broadcastMessage.scheduleInterval
                .equals("null"))
        {
            repeatInterval = TitanScheduledBroadcastRepeatInterval.fromValue(broadcastMessage
                    .scheduleInterval);
            if (repeatInterval == TitanScheduledBroadcastRepeatInterval.WEEKLY)
            {
                // When fromValue yields WEEKLY, the same string is also read as a comma-separated
                // list of day abbreviations, the same format that getRepeatInterval builds.
                String[] repeatedDays = broadcastMessage.scheduleInterval.split(",");
                for (String day : repeatedDays)
                {
                    weekdays.add(TitanScheduledBroadcastWeekday.fromAbbreviation(day));
                }
            }
        }
    }

    @Override
    public int getItemViewType(int position)
    {
        return items.get(position).viewType;
    }

    @Override
    public int getItemCount()
    {
        // Returning 0 covers the time before items has been assigned.
        if (items == null)
            return 0;
        return items.size();
    }

    private String getStringResource(int res)
    {
        return context.getResources().getString(res);
    }

    static class ScheduleBroadcastViewHolder extends RecyclerView.ViewHolder
    {
        TextView titleText;
        CalendarView calendarView;
        TimePicker timePicker;
        CheckBox selectionCheckbox;
        int viewType;
        View selectionView;

        public ScheduleBroadcastViewHolder(View itemView, int viewType)
        {
            super(itemView);
            // Only the views that belong to the given type are looked up. The fields for the other
            // types stay null, and onBindViewHolder touches only the fields for the item's type.
            switch (viewType)
            {
                case 3:
                    titleText = itemView.findViewById(R.id.title_text);
                    selectionCheckbox = itemView.findViewById(R.id.checkbox);
                    selectionView = itemView;
                    break;
                case 11:
                    titleText = itemView.findViewById(R.id.header_text);
                    break;
                case 21:
                    calendarView = itemView.findViewById(R.id.calendar);
                    timePicker = itemView.findViewById(R.id.timepicker);
                    break;
            }
        }
    }

    public Date getUTCStartDate()
    {
        // The instant is formatted as UTC wall-clock text and then parsed back with the deprecated
        // Date(String) constructor, which reads the text in the default zone. For example, on a
        // UTC+2 device a local start of 10:00 becomes the text 08:00, and the returned Date reads
        // 08:00 local time. The shared formatter stays set to UTC after this call.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return new Date(sdf.format(startDate.getTime()));
    }

    public Date getStartDate()
    {
        return startDate.getTime();
    }

    public Date getCancelDate()
    {
        // A cancel date exists only when the broadcast repeats and an explicit end date was
        // chosen. In every other case null is returned, whatever cancelDate holds.
        if (repetitionEnd == RepetitionEnd.CANCELLED || repeatInterval ==
                TitanScheduledBroadcastRepeatInterval.NEVER)
            return null;
        return cancelDate.getTime();
    }

    public Date getUTCCancelDate()
    {
        if (repetitionEnd == RepetitionEnd.CANCELLED || repeatInterval ==
                TitanScheduledBroadcastRepeatInterval.NEVER)
            return null;
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return new Date(sdf.format(cancelDate.getTime()));
    }

    /**
     * For WEEKLY, the result is the chosen days' abbreviations joined by commas in the order they
     * were selected, with null entries skipped. If no days remain, the result is null. NEVER gives
     * an empty string, and every other interval gives its own value.
     */
    public String getRepeatInterval()
    {
        if (repeatInterval == TitanScheduledBroadcastRepeatInterval.WEEKLY)
        {
            String weekdayString = "";
            if (weekdays.isEmpty())
                return null;
            for (TitanScheduledBroadcastWeekday day : weekdays)
            {
                if (day != null)
                {
                    weekdayString += day.getWeekdayAbbreviation();
                    if (weekdays.indexOf(day) != weekdays.size() - 1)
                        weekdayString += ",";
                }
            }
            return (weekdayString.isEmpty() ? null : weekdayString);
        }
        else if (repeatInterval == TitanScheduledBroadcastRepeatInterval.NEVER)
        {
            return "";
        }
        else
        {
            return repeatInterval.getValue();
        }
    }

    /**
     * Only the hour and minute are changed. Seconds and milliseconds keep whatever the calendar
     * already held.
     */
    public void onTimeChanged(ScheduleBroadcastItem item, int hour, int minute)
    {
        if (!item.title.equals(getStringResource(R.string.schedule_a_time)))
        {
            cancelDate.set(Calendar.HOUR_OF_DAY, hour);
            cancelDate.set(Calendar.MINUTE, minute);
        }
        else
        {
            startDate.set(Calendar.HOUR_OF_DAY, hour);
            startDate.set(Calendar.MINUTE, minute);
        }
    }

    public boolean isScheduled()
    {
        return scheduled;
    }

    /**
     * Maps each repetition end to the label shown on its option row.
     */
    public String getString(RepetitionEnd repetitionEnd)
    {
        switch (repetitionEnd)
        {
            case CANCELLED:
                return getStringResource(R.string.cancelled);
            case SET_DATE:
                return getStringResource(R.string.select_date);
        }
        return "";
    }

    @SuppressWarnings("deprecation")
    public void calculateFutureStartEndTimes()
    {
        // The start is set 5 minutes from now. For example, at 14:57 the start becomes 15:02, and
        // at 14:40 it becomes 14:45.
        if (today.getMinutes() >= 55)
        {
            startMinute = (today.getMinutes() + 5) % 60;
            // The hour rolls over (23 becomes 0); the calendar date then moves to the next day.
            startHour = (today.getHours() + 1) % 24;
            if (startHour == 0)
                startDate.add(Calendar.DATE, 1);
        }
        else
        {
            startMinute = today.getMinutes() + 5;
            startHour = today.getHours();
        }

        // The end is set 10 minutes from now. It rolls over into the next hour at minute 50,
        // earlier than the start does. For example, at 14:52 the start stays at 14:57 while the
        // end becomes 15:02, and at 23:55 the end becomes 0:05 on the next day.
        if (today.getMinutes() >= 50)
        {
            endMinute = (today.getMinutes() + 10) % 60;
            endHour = (today.getHours() + 1) % 24;
            if (endHour == 0)
                cancelDate.add(Calendar.DATE, 1);
        }
        else
        {
            endMinute = today.getMinutes() + 10;
            endHour = today.getHours();
        }
    }
}
