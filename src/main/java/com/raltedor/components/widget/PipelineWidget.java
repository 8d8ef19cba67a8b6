/*
 * Shows a pipeline chart widget spanning two months before to two months after today, and opens a
 * wider stats screen when its title is tapped. show() returns null without building anything when
 * Const.YUTO is false. Otherwise it fills the arguments field with the date range and display
 * flags and hands them to PipelineDisplay. PipelineDisplay's callback then adds the finished chart
 * into the widget's content area, which works because layout is set before the display is created.
 */
package com.raltedor.components.widget;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raltedor.R;
import com.raltedor.auth.Authenticator;
import com.raltedor.components.FragmentsSupervisor;
import com.raltedor.components.display.PipelineDisplay;
import com.raltedor.fragments.StatsFragment;
import com.raltedor.includes.Const;
import com.raltedor.includes.tools.ToolsRes;

import java.util.Calendar;
import java.util.Date;

public class PipelineWidget extends Widget {
	GridView list;
	Bundle arguments;

	public PipelineWidget() {
		init("PipelineWidget");
	}

	public PipelineWidget(String instance_id) {
		init("PipelineWidget", instance_id);
	}

	@Override
	public void initialize() {
		this.name = ToolsRes.getString(R.string.widget_pipeline_name);
		this.description = ToolsRes.getString(R.string.widget_pipeline_desc);
	}

	@Override
	protected void loadParams() {
		this.name = pref.getString("name", ToolsRes.getString(R.string.widget_pipeline_name));
	}

	public void saveParams() {
		super.saveParams();
	}

	public LinearLayout show(LayoutInflater inflater) {
		if (!Const.YUTO) {
			return null;
		}

		this.layout = (LinearLayout) inflater.inflate(R.layout.widget, null, false);
		this.layout.setTag(R.string.TAG_INSTANCE, this);

		TextView tv_title = (TextView) this.layout.findViewById(R.id.title);
		tv_title.setText(this.name);
		tv_title.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Bundle params = new Bundle();
				params.putInt("seller_id", Authenticator.getSellerId());

				// This local Bundle shadows the arguments field. The stats screen gets its own
				// range, eight months back to four months ahead, with scaling, legend and touch
				// enabled, unlike the compact widget chart.
				Bundle arguments = new Bundle();
				Calendar dateStart = Calendar.getInstance();
				Calendar dateEnd = Calendar.getInstance();

				dateEnd.setTime(new Date());
				dateEnd.add(Calendar.MONTH, 4);
				dateStart.setTime(new Date());
				dateStart.add(Calendar.MONTH, -8);
				arguments.putString("6", "61");
				arguments.putSerializable("date_start", dateStart.getTime());

				arguments.putSerializable("date_end", dateEnd.getTime());
				arguments.putInt("setScaleEnabled", 1);
				arguments.putBoolean("setLegendEnabled", true);
				arguments.putBoolean("setTouchEnabled", true);
				arguments.putString("6", "61");

				FragmentsSupervisor.add(StatsFragment.class, arguments);

			}
		});

		arguments = new Bundle();
		Calendar dateStart = Calendar.getInstance();
		Calendar dateEnd = Calendar.getInstance();

		// Calendar.add clamps the day to the target month's length. On 30 April, for example, the
		// start becomes 28 or 29 February and the end becomes 30 June.
		dateStart.setTime(new Date());
		dateStart.add(Calendar.MONTH, -2);
		arguments.putSerializable("date_start", dateStart.getTime());

		dateEnd.setTime(new Date());
		dateEnd.add(Calendar.MONTH, 2);
		arguments.putSerializable("date_end", dateEnd.getTime());

		arguments.putString("period", "month");
		arguments.putInt("setScaleEnabled", -1);
		arguments.putBoolean("setLegendEnabled", false);
		arguments.putBoolean("setTouchEnabled", false);
		arguments.putString("6", "61");

		new PipelineDisplay(arguments, new PipelineDisplay.StatPipelineAsyncTaskInterface() {
			@Override
			public void OnPipelineAsyncTaskFinished(PipelineDisplay display) {
				// The content area is looked up only when the callback fires, and the chart view
				// is appended there. Until then the widget shows only its title.
				LinearLayout l_content = (LinearLayout) layout.findViewById(R.id.content);
				l_content.addView(display.getView());
			}
		});

		return this.layout;
	}

	public LinearLayout show_edit(LayoutInflater inflater) {
		super.show_edit(inflater);

		return this.layout;
	}
}
