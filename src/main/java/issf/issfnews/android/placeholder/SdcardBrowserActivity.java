/*
 * Lets the user walk the directories of external storage, listing the subdirectories of the
 * current path and opening a folio when a chosen directory contains a Folio.xml file. The path
 * lives in the static _baseDirectory and is driven by the text field. Typing, tapping a non-folio
 * directory or pressing BACK all change that field's text. Its text watcher then calls
 * setBaseDirectory, which rebuilds _folioDirectories under _dataHandle and refreshes the adapter.
 * The list view, the header layout and the adapter are inner classes that read the activity's list
 * and fields directly.
 */
package issf.issfnews.android.placeholder;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import issf.issfnews.android.MainApplication;
import issf.issfnews.android.analytics.TrackerService;
import issf.issfnews.android.debug.log.DpsLog;
import issf.issfnews.android.debug.log.DpsLogCategory;
import issf.issfnews.android.library.FolioOpenController;
import issf.issfnews.android.utils.DpsActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

/**
 * Use this activity to browse the SDCARD and look for Folio files to read...
 */
public class SdcardBrowserActivity extends DpsActivity {
    @Inject FolioOpenController _folioOpenController;
    @Inject TrackerService _trackerService;

    private FolioListAdapter _adapter;
    private FolioListView _listView;
    private FolioListLayout _view;
    private EditText _edit;
    private Button _backButton;
    /**
     * Static, so the last browsed path carries over to later instances of this activity in the
     * same process. It is relative to the external storage root, for example "/Books".
     */
    private static String _baseDirectory = "/";
    /**
     * Sorted subdirectories of the current path. It stays null until a listing succeeds, and the
     * adapter and click handler then treat it as an empty list.
     */
    private List<File> _folioDirectories = null;
    /**
     * Lock held while the directory list is rebuilt.
     */
    private Object _dataHandle = new Object();

    public SdcardBrowserActivity() {
        // Fields are injected here, in the constructor, through the application's object graph.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _listView = null;
        _adapter = null;
        _view = null;
        _edit = null;
        _backButton = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // The adapter has to exist before setBaseDirectory, which calls notifyDataSetChanged on
        // it.
        _adapter = new FolioListAdapter();
        setBaseDirectory(_baseDirectory);

        _listView = new FolioListView(this);
        _listView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

        // Building this layout creates _edit and _backButton in FolioListLayout.init, so _edit is
        // only usable from here on.
        _view = new FolioListLayout(this);
        _listView.setAdapter(_adapter);
        _view.addView(_listView);

        setContentView(_view);

        // Puts the cursor after the restored path so that typing appends to it.
        _edit.setSelection(_edit.getText().length());
    }

    /**
     * Called on every edit of the text field, so each keystroke lists the directory again. A
     * partial path that does not exist only logs an error, and the previous listing stays in
     * place.
     */
    public void setBaseDirectory(String baseDir) {
        _baseDirectory = baseDir;
        buildDirectoryList();
        _adapter.notifyDataSetChanged();
    }

    /**
     * Build a list of sub-directories
     */
    private void buildDirectoryList() {
        synchronized (_dataHandle) {
            // The base path is appended to the storage root after a slash, so "/Books" lists the
            // Books directory under the storage root.
            File startDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + _baseDirectory);
            if (startDir != null) {
                if (startDir.exists() == true) {
                    if (startDir.isDirectory() == true) {
                        File files[] = startDir.listFiles();
                        // listFiles can return null; then, as for a missing path or a
                        // non-directory, the old list is kept.
                        if (files != null) {
                            _folioDirectories = new ArrayList<File>();
                            for (File file : files) {
                                // Plain files are skipped; only directories are listed for
                                // browsing or opening.
                                if ((file != null) && (file.isDirectory() == true)) {
                                    _folioDirectories.add(file);
                                }
                            }
                            // Files compare by path name, so entries appear in path order.
                            Collections.sort(_folioDirectories);
                        }
                    }
                    else {
                        DpsLog.e(DpsLogCategory.TEMPORARY, "Path is not a directory: %s", startDir);
                    }
                }
                else {
                    DpsLog.e(DpsLogCategory.TEMPORARY, "Directory does not exist: %s", startDir);
                }
            }
        }
    }

    /**
     * A directory counts as a folio when any entry is named Folio.xml, ignoring case.
     */
    public void onFileSelected(File folioPath) {
        File files[] = folioPath.listFiles();
        boolean hasFolio = false;
        if (files != null) {
            for (File file : files) {
                if (file != null) {
                    if ("Folio.xml".compareToIgnoreCase(file.getName()) == 0) {
                        hasFolio = true;
                    }
                }
            }
        }

        if (hasFolio == true) {
            _folioOpenController.openFolio(folioPath);
        }
        else {
            // Otherwise the field gets the path relative to the storage root, and its text watcher
            // then browses into it. For example, with storage root /sdcard, /sdcard/Books/x
            // becomes /Books/x.
            String relativePath = folioPath.getAbsolutePath().replace(Environment.getExternalStorageDirectory().getAbsolutePath(),
                    "");
            _edit.setText(relativePath);
        }
    }

    public class FolioListView extends ListView {
        public FolioListView(Context context) {
            super(context);

            init();
        }

        private void init() {
            setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Positions map straight onto _folioDirectories because the adapter lists
                    // entries in the same order.
                    if ((_folioDirectories != null) && (position >= 0) && (position < _folioDirectories.size())) {
                        onFileSelected(_folioDirectories.get(position));
                    }
                }
            });
        }
    }

    public class FolioListLayout extends LinearLayout {
        public FolioListLayout(Context context) {
            super(context);

            init();
        }

        private void init() {
            setOrientation(LinearLayout.VERTICAL);
            setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.FILL_PARENT));

            LinearLayout layout = new LinearLayout(getContext());
            layout.setOrientation(LinearLayout.HORIZONTAL);
            layout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
            layout.setPadding(0, 20, 0, 20);

            _edit = new EditText(getContext());
            _edit.setBackgroundColor(Color.LTGRAY);
            _edit.setText(_baseDirectory);
            _edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            _edit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) { }
                @Override
                public void afterTextChanged(Editable s) {
                    // Any change, whether typed or set by code, becomes the new base directory,
                    // and the cursor is then moved back to the end.
                    if (s != null) {
                        setBaseDirectory(s.toString());
                        _edit.setSelection(_edit.getText().length());
                    }
                }
            });

            _backButton = new Button(getContext());
            _backButton.setText("BACK");
            _backButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            _backButton.setPadding(0, 20, 0, 20);
            _backButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    // BACK drops the last path segment by rewriting the field, which the text
                    // watcher then applies. "/a/b" becomes "/a". "/a/b/" ends in a slash, so it is
                    // cut at the slash before "b" and also becomes "/a". "/a" has its only slash
                    // at index 0 and falls back to "/".
                    if (_baseDirectory != null) {
                        int lastSlash = _baseDirectory.lastIndexOf('/');
                        if (lastSlash > 0) {
                            String path = null;
                            if (lastSlash >= _baseDirectory.length() - 1) {
                                // BASE at end - skip up 2
                                String upOne = _baseDirectory.substring(0, lastSlash);
                                int upTwo = upOne.lastIndexOf('/');
                                path = (upTwo >= 0) ? upOne.substring(0, upTwo) : "/";
                            }
                            else {
                                // BASE not at end - skip up 1
                                path = _baseDirectory.substring(0, lastSlash);
                            }

                            _edit.setText(path);
                        }
                        else {
                            _edit.setText("/");
                        }
                    }
                }
            });

            layout.addView(_backButton);
            layout.addView(_edit);

            addView(layout);
        }
    }

    public class FolioListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // When there is no listing yet, the adapter reports zero rows.
            int count = 0;
            if (_folioDirectories != null) {
                count = _folioDirectories.size();
            }

            return count;
        }

        @Override
        public File getItem(int position) {
            File item = null;
            if ((_folioDirectories != null) && (position >= 0) && (position < _folioDirectories.size())) {
                item = _folioDirectories.get(position);
            }

            return item;
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; entries are looked up by position, not by id.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new TextView is built on every call and convertView is ignored; positions outside
            // the list return null.
            TextView view = null;
            if ((_folioDirectories != null) && (position >= 0) && (position < _folioDirectories.size())) {
                view = new TextView(parent.getContext());
                view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
                File item = getItem(position);
                if (item != null) {
                    view.setText(item.getName());

                    // Folio directories get a green background. This check needs a file named
                    // exactly Folio.xml, while onFileSelected ignores case.
                    File file = new File(item.getAbsoluteFile() + "/Folio.xml");
                    if ((file != null) && (file.isFile() == true)) {
                        view.setBackgroundColor(Color.GREEN);
                    }
                }
                view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                view.setPadding(0, 20, 0, 20);
            }

            return view;
        }
    }
}
