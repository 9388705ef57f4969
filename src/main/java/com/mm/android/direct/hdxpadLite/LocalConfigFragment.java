/*
 * Shows the local settings screen and keeps its values in two private SharedPreferences files.
 * "dss_config" holds the PTZ step, capture mode, picture-channel flag and MAC list URL;
 * "dss_password" holds the app password and its on/off flag. onCreateView reads the stored values,
 * puts them into the widgets and then attaches listeners, which write each change back with
 * commit(). The one exception is the seek bar: its value waits in a field between
 * onProgressChanged and onStopTrackingTouch. The MAC update runs on a worker thread and reports
 * back through toasts posted to the UI thread, while the password flow is driven by whether the
 * password field is null and by which form rows are visible.
 */
package com.mm.android.direct.hdxpadLite;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.InputStream;

/**
 * The fragment is also the seek bar's listener, so the three SeekBar callbacks below share the
 * config field with onCreateView.
 */
public class LocalConfigFragment extends Fragment implements
        SeekBar.OnSeekBarChangeListener {

    /**
     * Used as the MAC download address only when no "macUrl" value has been stored in
     * "dss_config".
     */
    private static final String URL = "http://update.example:8080/file/fileDownload.action";

    private TextView mProgressText;
    private SeekBar mSeekBar;
    private InputMethodManager mInputManager;
    /**
     * PTZ step shown on the seek bar; it starts at the stored "ptz" value (default 5) and
     * onProgressChanged never lets it drop below 1.
     */
    private int config = 5;
    private ProgressDialog mProgressDialog;

    private Button saveBtn;
    /**
     * 1 when password protection is on, 0 when off, as read from "isOpen" in "dss_password".
     */
    private int isOpen = 0;
    /**
     * Null means no password has been saved yet, which lets the save button skip the old-password
     * check.
     */
    private String password;
    /**
     * Index of the selected capture-mode spinner entry, kept in step with "captureMode".
     */
    private int mCaptureMode = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.local_config, container, false);
        // The window resizes for the keyboard instead of covering the password fields, and the
        // keyboard stays hidden when the screen opens.
        getActivity().getWindow().setSoftInputMode(
                LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                        | LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        SharedPreferences settings = getActivity().getSharedPreferences(
                "dss_config", Context.MODE_PRIVATE);
        config = settings.getInt("ptz", 5);
        mCaptureMode = settings.getInt("captureMode", 0);
        boolean picOpen = settings.getBoolean("pic_channel", false);
        mInputManager = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // These title-bar views belong to the host activity, not to this fragment's layout, so
        // they are looked up through getActivity().
        TextView titleText = (TextView) getActivity().findViewById(
                R.id.right_title);
        titleText.setText(R.string.config);
        Button leftButton = (Button) getActivity().findViewById(
                R.id.left_button);
        leftButton.setVisibility(View.GONE);

        Button rightButton = (Button) getActivity().findViewById(
                R.id.right_button);
        rightButton.setVisibility(View.GONE);

        mSeekBar = (SeekBar) view.findViewById(R.id.seek);
        // The listener is attached before setProgress, and setProgress can call onProgressChanged.
        // mProgressText therefore has to be assigned before that call.
        mSeekBar.setOnSeekBarChangeListener(LocalConfigFragment.this);
        mProgressText = (TextView) view.findViewById(R.id.progress);
        mSeekBar.setProgress(config);
        mProgressText.setText("" + config);
        Button updateBtn = (Button) view.findViewById(R.id.update_mac);
        updateBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The dialog can't be cancelled, so it blocks further taps until the worker thread
                // dismisses it on either outcome.
                mProgressDialog = ProgressDialog.show(getActivity(),
                        getActivity().getString(R.string.dahua), getActivity()
                                .getString(R.string.wait));
                mProgressDialog.setCancelable(false);
                // Download the MAC list off the UI thread
                new Thread() {
                    public void run() {
                        // The network read happens here on the worker thread; a stored "macUrl"
                        // overrides the default address.
                        InputStream input = UIUtility.getinputStream(getActivity().getSharedPreferences(
                                "dss_config", Context.MODE_PRIVATE).getString("macUrl", URL));
                        // A null stream means the download failed, so only the error toast is
                        // shown and the stored MAC data is left alone.
                        if (input == null) {
                            getActivity().runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    Toast.makeText(getActivity(),
                                            R.string.exception_error,
                                            Toast.LENGTH_LONG).show();
                                }
                            });

                        } else {
                            // updateMAC also runs on the worker thread, so the success toast
                            // appears only after it returns.
                            UIUtility.updateMAC(input, getActivity());
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getActivity(),
                                            R.string.update_success,
                                            Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        // Runs after both the failure and the success branch, so the blocking
                        // dialog always goes away.
                        mProgressDialog.dismiss();
                        mProgressDialog = null;
                    }
                }.start();
            }

        });
        ToggleButton picBtn = (ToggleButton) view
                .findViewById(R.id.toggleButton_pic);
        // The stored state is set before the listener exists, so restoring it writes nothing back.
        picBtn.setChecked(picOpen);
        picBtn.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                SharedPreferences settings = getActivity()
                        .getSharedPreferences("dss_config", Context.MODE_PRIVATE);
                Editor editor = settings.edit();
                editor.putBoolean("pic_channel", isChecked);
                editor.commit();
            }

        });
        
        Spinner captureSpinner = (Spinner) view.findViewById(R.id.capture_mode);
        String[] captureMode = getResources().getStringArray(R.array.capture_mode);
        // Each spinner position matches an entry of the capture_mode string array, and that
        // position is the value stored.
        ArrayAdapter<?> spinnerAdapter = new ArrayAdapter<Object>(getActivity(), android.R.layout.simple_spinner_item, captureMode);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        captureSpinner.setAdapter(spinnerAdapter);
        captureSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// The spinner position itself is persisted; for example, choosing the third entry
				// stores 2.
				mCaptureMode = position;
				SharedPreferences settings = getActivity().getSharedPreferences("dss_config", Context.MODE_PRIVATE);
				Editor editor = settings.edit();
		        editor.putInt("captureMode", mCaptureMode);
		        editor.commit();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
        // This call comes after the listener is attached, so a selection callback can store the
        // same index again without changing anything.
        captureSpinner.setSelection(mCaptureMode);
        
        
        SharedPreferences passwordSet = getActivity().getSharedPreferences(
                "dss_password", Context.MODE_PRIVATE);
        // These two values decide both the toggle's starting state and which checks the save
        // button applies.
        password = passwordSet.getString("password", null);
        isOpen = passwordSet.getInt("isOpen", 0);
        final TableLayout tableLayout = (TableLayout) view
                .findViewById(R.id.password_confirm_table);
        // The old-password row is revealed only by the edit button. A first-time setup therefore
        // asks just for the new password and its confirmation.
        final TableRow tableRow = (TableRow) view
                .findViewById(R.id.old_password_row);
        final EditText oldText = (EditText) view
                .findViewById(R.id.old_password_edit);
        final EditText newText = (EditText) view
                .findViewById(R.id.new_password_edit);
        final EditText confirmText = (EditText) view
                .findViewById(R.id.password_confirm_edit);
        final Button passwordEditBtn = (Button) view
                .findViewById(R.id.edit_password);
        passwordEditBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Editing an existing password shows the old-password row as well as the
                // new/confirm table and the save button.
                tableRow.setVisibility(View.VISIBLE);
                tableLayout.setVisibility(View.VISIBLE);
                saveBtn.setVisibility(View.VISIBLE);
            }

        });
        ToggleButton toggleBtn = (ToggleButton) view
                .findViewById(R.id.toggleButton1);
        // The toggle's state is set before its listener is attached, so loading the screen never
        // rewrites "isOpen".
        if (isOpen == 0) {
            toggleBtn.setChecked(false);
        } else {
            toggleBtn.setChecked(true);
            passwordEditBtn.setVisibility(View.VISIBLE);
        }
        toggleBtn.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                if (isChecked) {
                    // With no password stored, turning protection on only opens the entry form.
                    // "isOpen" stays 0 until a password is saved, so leaving without saving brings
                    // the toggle back off next time.
                    if (password == null) {
                        tableLayout.setVisibility(View.VISIBLE);
                        saveBtn.setVisibility(View.VISIBLE);

                    } else {
                        passwordEditBtn.setVisibility(View.VISIBLE);
                        // A password already exists, so the flag can be stored straight away.
                        SharedPreferences settings = getActivity()
                                .getSharedPreferences("dss_password",
                                        Context.MODE_PRIVATE);
                        Editor editor = settings.edit();
                        editor.putInt("isOpen", 1);
                        editor.commit();
                    }

                } else {
                    // Turning protection off clears only the flag and keeps the stored password,
                    // so turning it back on reuses it without asking for a new one.
                    passwordEditBtn.setVisibility(View.GONE);
                    tableLayout.setVisibility(View.GONE);
                    saveBtn.setVisibility(View.GONE);
                    SharedPreferences settings = getActivity()
                            .getSharedPreferences("dss_password",
                                    Context.MODE_PRIVATE);
                    Editor editor = settings.edit();
                    editor.putInt("isOpen", 0);
                    editor.commit();

                }
            }
        });
        // The earlier listeners refer to this field, and they can run only after the user taps, by
        // which time it is set.
        saveBtn = (Button) view.findViewById(R.id.password_save);
        saveBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no stored password, the only check is that the new and confirm fields
                // match.
                if (password == null) {
                    if (!newText.getText().toString()
                            .equals(confirmText.getText().toString())) {
                        confirmText.setError(getActivity().getString(
                                R.string.confirm_failed));
                        confirmText.requestFocus();
                        return;
                    }
                } else {
                    // The old password must equal the stored one exactly; for example, stored
                    // "1234" and typed "1234 " is rejected before the new/confirm fields are
                    // compared.
                    if (!oldText.getText().toString().equals(password)) {
                        oldText.requestFocus();
                        oldText.setError(getActivity().getString(
                                R.string.old_password_error));
                        return;
                    } else {
                        if (!newText.getText().toString()
                                .equals(confirmText.getText().toString())) {
                            confirmText.requestFocus();
                            confirmText.setError(getActivity().getString(
                                    R.string.confirm_failed));
                            return;
                        }

                    }

                }
                SharedPreferences settings = getActivity()
                        .getSharedPreferences("dss_password",
                                Context.MODE_PRIVATE);
                Editor editor = settings.edit();
                // The confirm text is stored here; the checks above have already made it equal to
                // the new text.
                editor.putString("password", confirmText.getText().toString());
                editor.putInt("isOpen", 1);
                editor.commit();
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.dahua)
                        .setMessage(R.string.password_save_success)
                        .setCancelable(false)
                        .setNegativeButton(R.string.confirm, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The in-memory password changes only when the user presses the
                                // dialog's button. Until then, the next save would still compare
                                // against the old value.
                                password = confirmText.getText().toString();
                                newText.setText(null);
                                oldText.setText(null);
                                confirmText.setText(null);
                                passwordEditBtn.setVisibility(View.VISIBLE);
                                tableLayout.setVisibility(View.GONE);
                                saveBtn.setVisibility(View.GONE);

                            }
                        }).show();

            }
        });

        return view;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
            boolean fromUser) {
        // The bar can report 0, but the value is raised to at least 1; for example, progress 0
        // shows and later stores 1.
        config = progress;
        if (config < 1) {
            config = 1;
        }
        mProgressText.setText("" + config);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The value is saved only when a drag ends, so the call to setProgress in onCreateView
        // does not write "ptz".
        SharedPreferences settings = getActivity().getSharedPreferences(
                "dss_config", Context.MODE_PRIVATE);
        Editor editor = settings.edit();
        editor.putInt("ptz", config);
        editor.commit();
    }

    @Override
    public void onDestroyView() {
        // Any open keyboard is closed using a window token taken from one of this fragment's
        // views, before those views go away.
        mInputManager.hideSoftInputFromWindow(
                mProgressText.getWindowToken(), 0);
        super.onDestroyView();
    }

}
