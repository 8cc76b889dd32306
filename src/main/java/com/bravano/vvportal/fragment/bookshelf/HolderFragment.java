/*
 * Retained fragment that holds only one SaveTask, so a task set through setHolder survives
 * activity recreation and can be read back through getHolder.
 */
package com.bravano.vvportal.fragment.bookshelf;

import android.content.Context;
import android.os.Bundle;

import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.task.SaveTask;

public class HolderFragment extends BaseFragment {
    private SaveTask holder;

    public SaveTask getHolder() {
        return holder;
    }

    @Override
    protected void onAttachContext(Context context) {

    }

    public void setHolder(SaveTask holder) {
        this.holder = holder;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }
}
