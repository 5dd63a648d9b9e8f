/*
 * Dialog that lists storage locations as radio rows and saves the one the user taps as the
 * selected storage. The location list is fetched on the background executor and swapped into
 * _locations on the UI thread, after which the shared adapter redraws; this happens when the
 * activity is created and again whenever StorageUtils fires its storage-changed signal. Tapping a
 * writable row stores its volume id and capacity in StorageUtils and closes the dialog. The
 * checked radio is recomputed on each draw from that stored id.
 */
package issf.issfnews.android.library.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.common.base.Objects;

import issf.issfnews.android.MainApplication;
import issf.issfnews.android.R;
import issf.issfnews.android.signal.Signal;
import issf.issfnews.android.utils.FileUtils;
import issf.issfnews.android.utils.PreferencesService;
import issf.issfnews.android.utils.StorageLocation;
import issf.issfnews.android.utils.StorageUtils;
import issf.issfnews.android.utils.concurrent.BackgroundExecutor;

import java.util.List;

import javax.inject.Inject;

public class StorageSelectorFragment extends DialogFragment implements AdapterView.OnItemClickListener
{
	@Inject BackgroundExecutor _executor;
	@Inject FileUtils _fileUtils;
	@Inject PreferencesService _preferencesService;
	@Inject StorageUtils _storageUtils;

	/**
	 * Null until the first background load finishes, and the adapter treats null as an empty list;
	 * it is written only on the UI thread.
	 */
	private List<StorageLocation> _locations;

	public StorageSelectorFragment()
	{
		// Injection happens in the constructor, so the fields are set before onCreate registers
		// the handler or any dialog is built.
		MainApplication.getApplication().getApplicationGraph().inject(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The handler already exists here because field initialisers run before the constructor
		// body.
		_storageUtils.getStorageChangedSignal().add(_storageChangedHandler);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		refreshUi();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		LayoutInflater layoutInflater = LayoutInflater.from(getActivity());

		// Inflated with a null parent because the AlertDialog, not a view group, hosts the list.
		ListView listView = (ListView) layoutInflater.inflate(R.layout.storage_selector_list, null);
		// The adapter may still be empty at this point; the rows appear once refreshUi posts its
		// result.
		listView.setAdapter(_storageAdapter);
		listView.setOnItemClickListener(this);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setTitle(R.string.storageSelectorTitle);
		builder.setView(listView);

		AlertDialog alertDialog = builder.create();
		alertDialog.setCanceledOnTouchOutside(true);
		return alertDialog;
	}

	private final Signal.Handler<Void> _storageChangedHandler = new Signal.Handler<Void>()
	{
		@Override
		public void onDispatch(Void value)
		{
			refreshUi();
		}
	};
	
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
	{
		StorageLocation location = (StorageLocation) _storageAdapter.getItem(position);
		
		// Internal storage is stored as a null id and a null capacity; the null id reads back as
		// the internal row's volume id.
		if (location.isInternal())
		{
			_storageUtils.setSelectedLocationVolumeId(null);
			_storageUtils.setSelectedLocationCapacity(null);
		}
		else
		{
			_storageUtils.setSelectedLocationVolumeId(location.getVolumeId());
			_storageUtils.setSelectedLocationCapacity(location.getTotalBytes());
		}

		dismiss();
	}

	private void refreshUi()
	{
		// getLocations runs on the executor; the list swap and adapter notification are posted
		// back to the UI thread.
		_executor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				final List<StorageLocation> locations = _storageUtils.getLocations();

				// getActivity() is null once the fragment is detached, so the UI post is skipped
				// then and _locations keeps its previous value.
				final Activity activity = getActivity();
				if (activity != null)
				{
					activity.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							_locations = locations;
							_storageAdapter.notifyDataSetChanged();
						}
					});
				}
			}
		});
	}

	BaseAdapter _storageAdapter = new BaseAdapter()
	{
		@Override
		public boolean isEnabled(int position)
		{
			// Rows whose location cannot be written are disabled, so onItemClick is reached only
			// for writable locations.
			return ((StorageLocation) getItem(position)).canWrite();
		}

		@Override
		public int getCount()
		{
			// Returning 0 while _locations is null keeps the list from calling getItem, which
			// would throw on a null list.
			return _locations == null ? 0 : _locations.size();
		}

		@Override
		public Object getItem(int position)
		{
			return _locations.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;

			// Recycled rows carry their ViewHolder in the tag, so the findViewById lookups run
			// once per inflated row.
			if (convertView == null)
			{
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.storage_selector_item, parent, false);

				holder = new ViewHolder();
				holder.titleView = (TextView) convertView.findViewById(R.id.titleTextView);
				holder.sizeView = (TextView) convertView.findViewById(R.id.sizeTextView);
				holder.radioButton = (RadioButton) convertView.findViewById(R.id.radioButton);

				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}

			StorageLocation location = (StorageLocation) getItem(position);

			// Get location info
			if (location.isInternal())
				holder.titleView.setText(R.string.internalStorageTitle);
			else
				holder.titleView.setText(String.format(getResources().getString(R.string.externalStorageTitle), _fileUtils.getReadableFileSize(location.getTotalBytes()).first, _fileUtils.getReadableFileSize(location.getTotalBytes()).second));

			if(location.canWrite())
			{
				// Get free size info
				holder.sizeView.setText(String.format(getResources().getString(R.string.storageFreeSizeTitle), _fileUtils.getReadableFileSize(location.getFreeBytes()).first, _fileUtils.getReadableFileSize(location.getFreeBytes()).second));
				// Alpha is set in both branches because a recycled row may still carry the dimmed
				// 0.4 from a non-writable location.
				convertView.setAlpha(1);
			}
			else
			{
				holder.sizeView.setText(getResources().getString(R.string.storageNoWriteTitle));
				convertView.setAlpha(0.4f);
			}

			// Objects.equal is null-safe, so a null volume id matches a null selected id; the
			// checked state is set in both branches for the same recycling reason as the alpha.
			if (Objects.equal(location.getVolumeId(), _storageUtils.getSelectedLocationVolumeId()))
			{
				holder.radioButton.setChecked(true);
			}
			else
			{
				holder.radioButton.setChecked(false);
			}
			
			return convertView;
		}
	};

	/**
	 * Caches a row's child views so getView avoids repeated lookups on reused rows.
	 */
	class ViewHolder
	{
		TextView titleView;
		TextView sizeView;
		RadioButton radioButton;
	}
}
