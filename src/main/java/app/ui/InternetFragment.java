/*
 * Screen that edits the profile's content filter: the home site, the bad and good word lists and
 * four checkboxes. onCreateView fills the widgets through loadSettings while the updating flag
 * hides the resulting checkbox events. Changes stay in the widgets until onDetach, when
 * saveSettings writes them to the filter, saves it to the config store and sends the config to the
 * service. The checkboxes depend on one another: the master box enables boxes 2 and 3, and box 4
 * is enabled only when the master box and box 3 are both checked.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import java.text.DateFormat;

import com.lorleza.android.timeboss.R;

import app.commonui.dialog.MessageDialog;
import app.commonui.dialog.ResultHandler;
import app.commonui.dialog.ResultListener;
import app.commonui.dialog.UiUtils;
import app.core.MainApp;
import app.rules.AppHelper;
import app.rules.ContentFilter;

// фрагмент настроек интернет-фильтра
public class InternetFragment extends BaseFragment implements ResultListener, View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	// кэш для ускорения формирования строк содержащих время
	static DateFormat timeFormat = DateFormat.getTimeInstance();

	// виджеты

	TextView commentText1 = null;
	TextView commentText2 = null;
	TextView commentText3 = null;
	CheckBox masterCheckBox = null;
	CheckBox checkBox2 = null;
	CheckBox checkBox3 = null;
	CheckBox checkBox4 = null;
	EditText hostEdit = null;
	EditText badWordsEdit = null;
	EditText goodWordsEdit = null;

	// реализация шаблона "фабрика"
	public static InternetFragment newInstance() {
		// создаем фрагмент с пустыми параметрами
		InternetFragment fragment = new InternetFragment();
		// An empty bundle is still attached, so getArguments never returns null for this fragment.
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	// Обработка событий
	/////////////////////

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// получам ссылку на обработчик родительской активности
		listener = (context instanceof ResultHandler) ? (ResultHandler) context : null;
	}

	@Override
	public void onDetach() {
		// Settings are saved only here, before the listener is cleared; no per-change save exists,
		// so anything edited after the last detach is not saved.
		saveSettings();
		super.onDetach();
		listener = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This stays true until onCreateView has loaded the settings, so checkbox events fired by
		// loadSettings are ignored.
		updating = true;
		getArguments();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// получаем вью из файла
		View v = inflater.inflate(R.layout.fragment_internet, container, false);

		commentText1 = v.findViewById(R.id.fragment_internet_textViewComments1);
		commentText2 = v.findViewById(R.id.fragment_internet_textViewComments2);
		commentText3 = v.findViewById(R.id.fragment_internet_textViewComments3);
		hostEdit = v.findViewById(R.id.fragment_internet_editText1);
		badWordsEdit = v.findViewById(R.id.fragment_internet_editText2);
		goodWordsEdit = v.findViewById(R.id.fragment_internet_editText3);

		Button btn;
		btn = v.findViewById(R.id.fragment_internet_buttonHelp);
		btn.setOnClickListener(this);
		btn = v.findViewById(R.id.fragment_internet_buttonTest);
		btn.setOnClickListener(this);
		masterCheckBox = v.findViewById(R.id.fragment_internet_checkBox1);
		masterCheckBox.setOnCheckedChangeListener(this);
		checkBox2 = v.findViewById(R.id.fragment_internet_checkBox2);
		checkBox2.setOnCheckedChangeListener(this);
		checkBox3 = v.findViewById(R.id.fragment_internet_checkBox3);
		checkBox3.setOnCheckedChangeListener(this);
		checkBox4 = v.findViewById(R.id.fragment_internet_checkBox4);
		checkBox4.setOnCheckedChangeListener(this);

		// The widgets are filled from the filter before updating is cleared, so the setChecked
		// calls inside loadSettings do not run the dependency logic twice.
		loadSettings();
		updating = false;

		return v;
	}

	@Override
	public void sendToActivity(Intent intent) {
		if (listener != null) {
			listener.handle(intent);
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// если мы находимся в процессе обновления
		if (updating) {
			return;
		}
		// Only the master box and box 3 affect the enabled state of the others; changes to boxes 2
		// and 4 are simply read back at save time.
		if (buttonView == masterCheckBox) {
			updateCheckBoxes();
		}
		if (buttonView == checkBox3) {
			updateCheckBoxes();
		}
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.fragment_internet_buttonTest) {
			// пробуем открыть URL в браузере
			String data = ContentFilter.normalizeWildcard(hostEdit.getText().toString());
			UiUtils.openUrl(getActivity(), data);
		}
		if (id == R.id.fragment_internet_buttonHelp) {
			// открываем диалог с описанием
			String message = getString(R.string.fragment_internet_comments1) + "\n\n"
					+ getString(R.string.fragment_internet_comments3) + "\n\n"
					+ getString(R.string.fragment_internet_comments2);
			MessageDialog dlg = MessageDialog.newInstanceWithButtons(1, MessageDialog.ButtonsType.Ok, getString(R.string.app_name_help),
					message, 0, "");
			dlg.show(getActivity().getSupportFragmentManager(), "Help2");
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	// утилиты
	///////////

	// нормализуем хост, если это возможно, иначе возвращаем безопасный сайт по умолчанию
	String normalizeHost(String text) {
		// Text that passes the URL check comes back trimmed and lower-cased; any other text is
		// replaced by AppHelper.safeWebsiteUrl, so homeUrl never holds text that failed the check.
		if (app.rules.Utils.looksLikeUrl(text)) {
			text = text.trim();
			text = text.toLowerCase();
		} else {
			text = AppHelper.safeWebsiteUrl;
		}
		return text;
	}

	/**
	 * Only the enabled state changes here, never the checked state; for example, with the master
	 * box on and box 3 off, boxes 2 and 3 are enabled and box 4 is disabled.
	 */
	private void updateCheckBoxes()
	{
		boolean enable2 = masterCheckBox.isChecked();
		UiUtils.setButtonEnabled(checkBox2, enable2);
		UiUtils.setButtonEnabled(checkBox3, enable2);
		boolean enable3 = masterCheckBox.isChecked() && checkBox3.isChecked();
		UiUtils.setButtonEnabled(checkBox4, enable3);
	}

	// настраиваем заголовок
	private void setupTitle() {
		// устанавливаем заголовок
		String title;
		title = getString(R.string.title_internet_filter);
		getActivity().setTitle(title);
		refreshCommentVisibility();
	}

	private void refreshCommentVisibility()
	{
		int vis = MainApp.getInstance().getCurrentCommentsVisibility();
		// The null checks cover a call made when the view has not been inflated, which leaves
		// these widgets null.
		if (commentText1 != null)
			commentText1.setVisibility(vis);
		if (commentText2 != null)
			commentText2.setVisibility(vis);
		if (commentText3 != null)
			commentText3.setVisibility(vis);
	}

	private void loadSettings() {
		ContentFilter filter = MainApp.getInstance().profile.contentFilter;
		hostEdit.setText(filter.homeUrl);
		badWordsEdit.setText(filter.getBadWords());
		goodWordsEdit.setText(filter.getGoodWords());
		masterCheckBox.setChecked(filter.enabled);
		checkBox2.setChecked(filter.filterUrlsInGroups);
		checkBox3.setChecked(filter.filterAll);
		checkBox4.setChecked(filter.filterAppsInGroups);
		// Applied once after loading, because the updating flag suppresses the events that would
		// otherwise do it.
		updateCheckBoxes();
	}

	void saveSettings() {
		ContentFilter filter = MainApp.getInstance().profile.contentFilter;
		String normalizedHost = normalizeHost(hostEdit.getText().toString());
		filter.homeUrl = normalizedHost;
		// Index 0 stores the bad words and index 1 the good words, matching getBadWords and
		// getGoodWords in loadSettings.
		filter.setWords(badWordsEdit.getText().toString(), 0);
		filter.setWords(goodWordsEdit.getText().toString(), 1);
		filter.enabled = masterCheckBox.isChecked();
		filter.filterUrlsInGroups = checkBox2.isChecked();
		filter.filterAll = checkBox3.isChecked();
		filter.filterAppsInGroups = checkBox4.isChecked();
		// The filter is saved to the config store before the config is sent to the service.
		filter.saveTo(AppHelper.configStore);
		MainApp.getInstance().sendConfigToService(getActivity());
	}

	@Override
	public void onSaveInstanceState(Bundle saveInstanceState) {
		super.onSaveInstanceState(saveInstanceState);
	}

	private ResultHandler listener;

	@Override
	public void onResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public void onResume() {
		super.onResume();
		// настраиваем заголовок
		setupTitle();
	}
}
