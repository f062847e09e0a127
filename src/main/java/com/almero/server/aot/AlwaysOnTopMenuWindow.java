package com.almero.server.aot;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.alwaysontop.AlwaysOnTopInfo;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;

/**
 * The AOT picker: one entry per AOT app, and choosing one starts it through the manager. Entries
 * are disabled during a call and for apps whose metadata disables them.
 */
public class AlwaysOnTopMenuWindow extends Dialog implements View.OnClickListener {
    AlwaysOnTopManagerService mAotmService = null;

    public AlwaysOnTopMenuWindow(Context context, int theme, ArrayList<AlwaysOnTopInfo> aots,
            boolean isCalling) {
        super(context, theme);
        LinearLayout list = new LinearLayout(getContext());
        list.setOrientation(LinearLayout.VERTICAL);
        for (AlwaysOnTopInfo info : aots) {
            Button entry = new Button(getContext());
            entry.setText(info.loadLabel(context.getPackageManager()));
            entry.setTag(info.getId());
            entry.setEnabled(!isCalling && info.getIsDisableListResourceId() == 0);
            entry.setOnClickListener(this);
            list.addView(entry);
        }
        setContentView(list);
    }

    public void setWindowService(AlwaysOnTopManagerService aotmService) {
        mAotmService = aotmService;
    }

    public void showAotMenuWindow() {
        show();
    }

    @Override
    public void onClick(View v) {
        if (mAotmService != null) {
            mAotmService.startAlwaysOnTop((String) v.getTag());
        }
    }
}
