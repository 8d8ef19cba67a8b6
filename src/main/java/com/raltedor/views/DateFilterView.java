/*
 * Turns a filter chip into a date-range picker. Tapping it shows a single-choice list of named
 * periods, and each choice computes a start at 00:00:00 and an end at 23:59:59 and passes them to
 * the registered DateFilterViewInterface. _periods holds the keys in the same order as the
 * R.array.stat_periods names, and both the list and the label use the index of _period, so the two
 * arrays must stay aligned. The custom entry instead opens a range picker and reports only once a
 * range is set, while cancelling it restores the earlier period. set_interface must be called
 * before any choice, since choices call onValid.
 */
package com.raltedor.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.borax12.materialdaterangepicker.date.DatePickerDialog;
import com.raltedor.R;
import com.raltedor.includes.Const;
import com.raltedor.includes.tools.Strings;
import com.raltedor.includes.tools.ToolsRes;

import java.util.Arrays;
import java.util.Calendar;

public class DateFilterView extends FilterView
{
    /**
     * _period is the current key, and _period_tmp holds the key from before the latest choice,
     * which the custom picker's cancel uses to restore it.
     */
    public String _period;
    String _period_tmp;
    String[] _periods;
    Calendar date_start;
    Calendar date_end;
    /**
     * Last confirmed custom range, used to seed the range picker; until a custom range is
     * confirmed, both hold the construction time.
     */
    Calendar temp_start_date = Calendar.getInstance();
    Calendar temp_end_date   = Calendar.getInstance();
    Boolean _limit_today = true;
    AlertDialog.Builder builder;
    DateFilterViewInterface mInterface;


    public DateFilterView(Context context)
    {
        super(context, ToolsRes.getString(R.string.all_periods),false);
        _period = "all";
        _period_tmp = _period;
        // refresh_view sets the state itself, off only for the all period.
        this.setAutoStateChange(false);

        // Définition des périodes disponibles
        _periods = new String[]{"today", "yesterday", "this-week", "this-month", "last-week", "last-month","this-year","all", "custom"};

        // With _period at "all", the label starts as the name at index 7.
        refresh_view(false);

        // Initialisation du constructeur de la boîte de dialogue
        this.builder = new AlertDialog.Builder(Const.main_activity);
        builder.setTitle(ToolsRes.getString(R.string.period));
        final CharSequence[] periodNames = getResources().getStringArray(R.array.stat_periods);

        final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
        {
            // generatePeriod runs before _period_tmp is saved, but the custom picker only answers
            // later, so by then _period_tmp holds the earlier period and _period is "custom". For
            // custom, the label and onValid wait for the picker.
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Génération de la période
                generatePeriod(which);

                // On store la valeur de l'ancienne période au cas ou l'utilisateur revienne en arrière
                _period_tmp = _period;

                //Si c'est une période prédéfinie, on met à jour la période courante
                if(_periods[which] != null)
                    _period = _periods[which];

                //Si c'est différent de la période personnalisée, on appelle la fonction callback
                if(which != 8)
                {
                    refresh_view(false);
                    mInterface.onValid(date_start, date_end);
                }

                dialog.dismiss();
            }
        };


        addOnClickListener(new FilterView.OnClickListener()
        {
            @Override
            public void onClick(FilterView v)
            {
                // Preselects the current period in the list.
                builder.setSingleChoiceItems(periodNames, Arrays.asList(_periods).indexOf(_period), onClickListener);
                builder.create().show();
            }
        });
    }
    public void set_interface(DateFilterViewInterface cls)
    {
        this.mInterface = cls;
    }

    /**
     * With set_temp_date true and both bounds set, shows the "from ... to ..." text and copies the
     * current bounds into the temp fields; otherwise the label is the named period at the index of
     * _period. generatePeriod always creates new Calendar objects, so afterwards the temp fields
     * keep pointing at the last confirmed custom range.
     */
    private void refresh_view(Boolean set_temp_date)
    {
        //Si  une période personnalisée est demandée
        if(date_start != null && date_end != null && set_temp_date)
        {
            // On stocke la date pour restauration ultérieure
            temp_start_date = date_start;
            temp_end_date = date_end;
            // Mise en place de la période custom
            String text = ToolsRes.getString(R.string.from_to) + " " + Strings.convertDateJavaToFR(date_start.getTime(),false) + " ";
            if(date_end != null)
            {
                text += " - " + ToolsRes.getString(R.string.to) + " " + Strings.convertDateJavaToFR(date_end.getTime(),false) + " ";
            }
            else {
                text += " - " + ToolsRes.getString(R.string.x_days_zero) + " ";
            }

            this.setText(text);
        }
        else
        {   // Si la période est définie, on affiche un texte
            this.setText(getResources().getStringArray(R.array.stat_periods)[Arrays.asList(_periods).indexOf(_period)]);
        }

        if(_period.equals("all"))
            this.setState(false);
        else this.setState(true);
    }


    /**
     * Rebuilds date_start and date_end from today for p, a position in _periods. An index with no
     * case, such as -1 from an unknown key, leaves today's bounds.
     */
    private void generatePeriod(int p)
    {
        date_start = Calendar.getInstance();
        date_start.set(Calendar.HOUR_OF_DAY,0);
        date_start.set(Calendar.MINUTE,0);
        date_start.set(Calendar.SECOND,0);

        date_end = Calendar.getInstance();
        date_end.set(Calendar.HOUR_OF_DAY,23);
        date_end.set(Calendar.MINUTE,59);
        date_end.set(Calendar.SECOND,59);

        switch(p)
        {
            case 0: break;// Rien a faire car aujourd'hui correspond a la définition de date par défaut
            case 1://"yesterday"
                date_start.add(Calendar.DATE,-1);
                date_end.add(Calendar.DATE,-1);
                break;
            case 2://"this-week",
                    // Setting DAY_OF_WEEK stays within the Calendar's current week, which here
                    // starts on Monday so that the end Sunday follows the start.
                    date_start.setFirstDayOfWeek(Calendar.MONDAY);
                    date_end.setFirstDayOfWeek(Calendar.MONDAY);
                    date_start.set(Calendar.DAY_OF_WEEK,Calendar.MONDAY);
                    date_end.set(Calendar.DAY_OF_WEEK,Calendar.SUNDAY);
                break;
            // Both ends stay in the current month, and the end day is that month's length, e.g. 30
            // in June.
            case 3://"this-month",
                date_start.set(Calendar.DAY_OF_MONTH,1);
                date_end.set(Calendar.DAY_OF_MONTH,date_start.getActualMaximum(Calendar.DAY_OF_MONTH));
                break;
            case 4://"last-week",
                date_start.setFirstDayOfWeek(Calendar.MONDAY);
                date_end.setFirstDayOfWeek(Calendar.MONDAY);
                date_start.add(Calendar.WEEK_OF_YEAR,-1);
                date_start.set(Calendar.DAY_OF_WEEK,Calendar.MONDAY);
                date_end.add(Calendar.WEEK_OF_YEAR,-1);
                date_end.set(Calendar.DAY_OF_WEEK,Calendar.SUNDAY);
                break;
            // date_start moves first, so its month length gives the end day. From 10 March both
            // move to February, giving 1 February to 28 or 29 February.
            case 5://"last-month",
                date_start.add(Calendar.MONTH,-1);
                date_start.set(Calendar.DAY_OF_MONTH,1);
                date_end.add(Calendar.MONTH,-1);
                date_end.set(Calendar.DAY_OF_MONTH,date_start.getActualMaximum(Calendar.DAY_OF_MONTH));
                break;
            // The range covers twelve calendar months ending with the current one: from 15 June,
            // the start is 1 July of the previous year and the end is 30 June.
            case 6://"this-year"
                date_start.add(Calendar.MONTH,-11);
                date_start.set(Calendar.DAY_OF_MONTH,1);
                date_end.set(Calendar.DAY_OF_MONTH,date_end.getActualMaximum(Calendar.DAY_OF_MONTH));
                break;
            // Null bounds stand for no date limit and are passed as such to onValid.
            case 7:// All
                date_start = null;
                date_end = null;
                break;
            // The dialog seeds both dates from the temp fields. The chosen dates are written into
            // the bounds already built above, which keeps their 00:00:00 and 23:59:59 times.
            case 8:// Custom
                DatePickerDialog dpd = DatePickerDialog.newInstance(
                    new DatePickerDialog.OnDateSetListener()
                    {
                        @Override
                        public void onDateSet(DatePickerDialog view, int syear,int smonth, int sday, int eyear, int emonth, int eday)
                        {
                            date_start.set(Calendar.DAY_OF_MONTH,sday);
                            date_start.set(Calendar.MONTH,smonth);
                            date_start.set(Calendar.YEAR,syear);
                            date_end.set(Calendar.DAY_OF_MONTH,eday);
                            date_end.set(Calendar.MONTH,emonth);
                            date_end.set(Calendar.YEAR,eyear);
                            refresh_view(true);
                            mInterface.onValid(date_start,date_end);
                        }
                    }, temp_start_date.get(Calendar.YEAR),temp_start_date.get(Calendar.MONTH), temp_start_date.get(Calendar.DAY_OF_MONTH),
                       temp_end_date.get(Calendar.YEAR),temp_end_date.get(Calendar.MONTH), temp_end_date.get(Calendar.DAY_OF_MONTH));

                dpd.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        // A different previous period means custom was just chosen over another
                        // period, so that period and its bounds come back. Otherwise custom was
                        // already active, and its last confirmed range is restored.
                        if(!_period.equals(_period_tmp))
                            {
                            // Restauration de la période choisie
                            _period = _period_tmp;

                            // Restauration des bornes précédentes
                            generatePeriod(Arrays.asList(_periods).indexOf(_period));

                            refresh_view(false);
                        }
                        else {
                            // Restauration des bornes précédentes
                            date_start = temp_start_date;
                            date_end = temp_end_date;
                            refresh_view(true);
                        }
                        dialogInterface.dismiss();
                    }
                });
                // When _limit_today is set, which is the default, the picker's maximum date is the
                // current moment.
                if(_limit_today)
                {
                    Calendar start_date = Calendar.getInstance();
                    dpd.setMaxDate(start_date);
                }
                dpd.show(Const.main_activity.getFragmentManager(), "DatePickerDialog");
                break;
        }
    }
    public Calendar getDateStart()
    {
        return this.date_start;
    }
    public void setLimitToday(Boolean limit)
    {
        this._limit_today = limit;
    }
    public Calendar getDateEnd()
    {
        return this.date_end;
    }

    /**
     * onValid receives the bounds of each completed choice, with both null for the all period.
     */
    public interface DateFilterViewInterface
    {
        public void onInit();
        public void onValid(Calendar start_date,Calendar end_date);
    }
    /**
     * p must be one of the _periods keys: an unknown key gives index -1, which refresh_view cannot
     * use as an array index, and "custom" opens the range picker. onValid is not called here.
     */
    public void setDefaultPeriod(String p)
    {
        this._period = p;
        this.generatePeriod(Arrays.asList(_periods).indexOf(p));
        this.refresh_view(false);
    }

}
