/*
 * Lists the stored prizes in a RecyclerView and opens the dialogs that add, edit or delete them.
 * When the view is created and after every change, the status manager is reloaded, and refreshList
 * gives its prize list to a single PrizeAdapter and updates the count label and the hint margins.
 * Each row's edit button or long-press menu opens PrizeDialogFragment as request 101 with the
 * prize key; delete opens a MessageDialog as request 103 with the key as its text tag. On
 * RESULT_OK with data, onResult removes the section first for a delete, then sends the config to
 * the service, reloads and refreshes. The add button opens the same dialog as request 101 with a
 * key from AppHelper.newUuid.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lorleza.android.timeboss.MainActivity;
import com.lorleza.android.timeboss.R;

import java.util.List;

import app.commonui.dialog.BaseDialog;
import app.commonui.dialog.MessageDialog;
import app.commonui.dialog.ResultListener;
import app.core.MainApp;
import app.rules.AppHelper;
import suggest.PrizeItem;

// Список призов
public class PrizeListFragment extends BaseFragment implements ResultListener, View.OnClickListener {

    /* [ ПРИВАТНЫЕ ПЕРЕМЕННЫЕ КЛАССА ] =========================================================== */
    private RecyclerView prizeList;
    private TextView countLabelView;
    private TextView hintView;
    private View dividerView;
    private FloatingActionButton addButton;
    
    /**
     * Created once by refreshList and reused afterwards, including when the view is rebuilt.
     */
    private PrizeAdapter adapter;
    
    /* [ ВИДЖЕТЫ ] ============================================================================ */
    private void updateLayoutMargins() {
        // The hint follows the app-wide comments setting. When it is GONE the divider takes
        // margin_top2, otherwise margin_top1, so the list shifts to fill the space.
        int visibility = MainApp.getInstance().getCurrentCommentsVisibility();
        hintView.setVisibility(visibility);
        // добавим отступы
        int margin = visibility == View.GONE ?
                R.dimen.prize_and_user_list_margin_top2 : R.dimen.prize_and_user_list_margin_top1;
        
        // The top margin is changed only when the divider's layout params support margins; other
        // layout params are left as they are.
        ViewGroup.LayoutParams layoutParams = dividerView.getLayoutParams();
        if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) layoutParams).topMargin = getResources().getDimensionPixelSize(margin);
        }
    }

    /**
     * ListItem
     */
    private class PrizeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnLongClickListener,
            PopupMenu.OnMenuItemClickListener
    {
        /**
         * Set by bind; handleAction reads its section name and real name.
         */
        PrizeItem prize;
        private TextView codeView;
        private TextView nameView;
        private TextView statusView;
        private TextView countView;
        /**
         * Set from MainActivity.isServiceRunning. When true, a placeholder replaces the prize
         * name.
         */
        boolean hidden = false;     // название приза скрыто
        Button editButton;
        Button deleteButton;
        Context context;

        /**
         * The row itself and its edit and delete buttons all use this holder for clicks; a long
         * press on the row opens the popup menu.
         */
        public PrizeViewHolder(View itemView, Context context, boolean hidden) {
            super(itemView);
            this.context = context;
            
            // слушатели нажатия на сам холд
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
            
            // поля данных
            codeView = itemView.findViewById(R.id.listItemPrize_textViewDebug);
            nameView = itemView.findViewById(R.id.listItemPrize_textView1);
            statusView = itemView.findViewById(R.id.listItemPrize_textView2);
            countView = itemView.findViewById(R.id.listItemPrize_textViewCount);

            // прослушка нажатия кнопок
            editButton = itemView.findViewById(R.id.listItemPrize_buttonEdit);
            editButton.setOnClickListener(this);
            deleteButton = itemView.findViewById(R.id.listItemPrize_buttonDelete);
            deleteButton.setOnClickListener(this);
            
            this.hidden = hidden;
        }

        /**
         * Button ids and menu ids fall through in pairs to the same two actions; any other id does
         * nothing.
         */
        private void handleAction(int id) {
            // if click on the button
            DialogFragment dialog = null;
            FragmentManager fm;
    
            switch (id) {
                case R.id.listItemPrize_buttonEdit:
                case R.id.prizeListItemMenu_Edit:
                    // редактирование
                    String dialogTitle = getString(R.string.dialog_prize_title);
                    // Request 101 is what onResult treats as an edit. The section name is passed
                    // both as the dialog's prize key and as its text tag.
                    dialog = PrizeDialogFragment.newInstance(101,
                            dialogTitle,
                            prize.section.sectionName,
                            0, 0,
                            prize.section.sectionName, "");
                    fm = getActivity().getSupportFragmentManager();
                    dialog.show(fm, "PrizeEdit1");
                    break;
                case R.id.listItemPrize_buttonDelete:
                case R.id.prizeListItemMenu_Delete:
                    // The question shows the prize's display name, while the key for deletion
                    // travels separately as the dialog's text tag.
                    String text = getString(R.string.CS_DELETE_PRIZE) + " " + prize.section.getRealName()
                            + "?";
                    // Request 103 with OK and Cancel buttons. The section name is set as the text
                    // tag so that onResult can get the key back through BaseDialog.getTextTag and
                    // remove that section.
                    dialog = MessageDialog.newInstanceWithButtons(103,
                            MessageDialog.ButtonsType.OkCancel,
                            getString(R.string.app_name),
                            text, 0, prize.section.sectionName);
                    fm = getActivity().getSupportFragmentManager();
                    dialog.show(fm, "PrizeDelete1");
                    break;
            }
        }
        
        // отобразить
        public void bind(PrizeItem aPrize) {
            prize = aPrize;
            this.codeView.setText(prize.section.sectionName);
            // название
            if (hidden) {
                // While hidden, a fixed placeholder string replaces the prize name.
                this.nameView.setText(R.string.CS_PrizeIsHidden);
            } else {
                this.nameView.setText(prize.section.getRealName());
            }

            // включен приз или нет
            String status = getString(prize.section.enabled ? R.string.CS_PrizeIsAcive : R.string.CS_PrizeIsNotAcive);
            this.statusView.setText(status);

            // покажем время в чч:мм, а если истекло то красным цветом
            int iMinute = prize.section.count;

            // The color is chosen in order: the normal count color, red when the count is 0 or
            // less, and gray for a disabled prize, which overrides red. For example, a disabled
            // prize with 0 minutes is shown in gray.
            String count = AppHelper.formatHoursMinutes(iMinute);
            countView.setText(count);
            int filedColor = getResources().getColor(R.color.colorTimeCount);
            if (iMinute <= 0) {
                filedColor = getResources().getColor(R.color.colorRed);
            }
            // серым если приз отключен
            if (!prize.section.enabled) {
                filedColor = getResources().getColor(R.color.colorGray1);
            }
            
            countView.setTextColor( filedColor);
        }
        
        public void showPopupMenu(View v) {
            PopupMenu popup = new PopupMenu(context, v);
            popup.getMenuInflater().inflate(R.menu.menu_prize_list_item, popup.getMenu());
            popup.setOnMenuItemClickListener(this);
            // The menu is shown through a MenuPopupHelper built on the popup's own menu, which
            // allows icons to be forced and the menu aligned to the end; popup.show() is never
            // called. The cast assumes PopupMenu's menu is a MenuBuilder.
            MenuPopupHelper menu = new MenuPopupHelper(context, (MenuBuilder) popup.getMenu(), v);
            
            menu.setForceShowIcon(true);
            menu.setGravity(Gravity.END);
            menu.show();
        }

        // клик в любое место
        @Override
        public void onClick(View v) {
            // Dispatches on the clicked view's id; only the edit and delete button ids trigger an
            // action.
            handleAction(v.getId());
        }
    
        @Override
        public boolean onLongClick(View v) {
            showPopupMenu(v);
            // Returning true consumes the long press.
            return true;
        }
    
        // внутреннее меню
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            boolean result = false;
            // Both menu items run handleAction and report the event as handled; any other item
            // returns false.
            switch (item.getItemId()) {
                case R.id.prizeListItemMenu_Edit:
                case R.id.prizeListItemMenu_Delete:
                    handleAction(item.getItemId());
                    result = true;
            }
            return result;
        }
    }

    /**
     * Adapter
     */
    private class PrizeAdapter extends RecyclerView.Adapter<PrizeViewHolder> {
        private List<PrizeItem> prizes;
        Context context;

        public PrizeAdapter(List<PrizeItem> aPrizes, Context aContext) {
            this.prizes = aPrizes;
            this.context = aContext;
        }

        @Override
        public PrizeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
            View view = layoutInflater.inflate(R.layout.list_item_prize, parent, false);
            // Whether names are hidden is decided when a holder is created, and a recycled holder
            // keeps that value when it is bound again.
            boolean hidden = MainActivity.isServiceRunning(context);
            return new PrizeViewHolder(view, this.context, hidden);
        }

        @Override
        public void onBindViewHolder(PrizeViewHolder holder, int position) {
            PrizeItem prize = prizes.get(position);
            holder.bind(prize);
        }

        // RecyclerView needs to know how many prizes there are
        @Override
        public int getItemCount() {
            return prizes.size();
        }
    
        // если данные обновились то можно просто обновить адаптер...
        public void setPrizes(List<PrizeItem> prizes) {
            // Only replaces the list; the caller must then notify the adapter, as refreshList
            // does.
            this.prizes = prizes;
        }
    }
    
    /* [ ОБРАБОТЧИКИ КОМАНД ] ================================================================== */
    @Override
    public void onPause() {
        super.onPause();
    }
    
    public static PrizeListFragment newInstance() {
        // The fragment takes no arguments, so the bundle stays empty.
        Bundle args = new Bundle();
        // создаем компонент
        PrizeListFragment f = new PrizeListFragment();
        f.setArguments(args);
        return f;
    }

    /* [ СЕРВИС ] ================================================================================ */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stays true from onCreate until onCreateView has loaded and shown the list.
        updating = true;
        getArguments();
        // Needed so that onCreateOptionsMenu is called and the list's menu is added.
        setHasOptionsMenu(true);
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_prize_list_activity, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_prize_list, container, false);

        countLabelView = v.findViewById(R.id.fragment_prize_list_textViewPrizeCount);
        hintView = v.findViewById(R.id.fragment_prize_list_textView1);
        dividerView = v.findViewById(R.id.fragment_prize_list_devider1);
        
        Button bHelp = v.findViewById(R.id.fragment_prize_list_buttonHelp);
        bHelp.setOnClickListener(this);
        addButton = v.findViewById(R.id.fragment_prize_list_fab1);
        addButton.setOnClickListener(this);
        
        // добавим RecyclerView, адаптер к нему подключается позже
        prizeList = v.findViewById(R.id.fragment_prize_list_recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        prizeList.setLayoutManager(layoutManager);
        // a view rebuilt for this same fragment gets the adapter it already has (none at first)
        prizeList.setAdapter(adapter);
        registerForContextMenu(prizeList);

        // Loads the prizes and then shows them; refreshList needs prizeList, which is set above.
        reloadPrizes();
        refreshList();
        updating = false;
        return v;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public void onResult(int requestCode, int resultCode, Intent data) {

        // действие с диалоговым окном приза - изменены данные
        if (requestCode == 101 && resultCode == Activity.RESULT_OK
                && data != null)
        {
            // изменен список и нам нужно обновить уведомления и список
            MainApp.getInstance().sendConfigToService(getActivity());
            // After an edit the config is sent to the service before the list is reloaded from the
            // status manager.
            reloadPrizes();
            refreshList();
        }
        // A confirmed delete removes the section from the store by the key carried in the text
        // tag, then updates the service and the list in the same way as an edit.
        if (requestCode == 103 && resultCode == Activity.RESULT_OK && data
                != null)
        {
            String key = BaseDialog.getTextTag(data);
            AppHelper.configStore.removeSection(key);
            // обновим уведомления
            MainApp.getInstance().sendConfigToService(getActivity());
            reloadPrizes();
            refreshList();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    public void refreshList() {
        // The title is set again on every refresh.
        getActivity().setTitle(getString(R.string.title_prizes));

        // отправим данные на форму
        List<PrizeItem> tmpdata = MainApp.getInstance().getStatusManager().getPrizes();

        // проверим если адаптер еще не установлен
        if (adapter == null) {
            // The first call creates and attaches the adapter; later calls replace its list and
            // redraw every row through notifyDataSetChanged.
            adapter = new PrizeAdapter(tmpdata, getContext() );
            prizeList.setAdapter(adapter);
        } else {
            adapter.setPrizes(tmpdata);
            adapter.notifyDataSetChanged();
        }
        // обновим кол-во призов
        updateCountText();
        // формат полей
        updateLayoutMargins();
    }
    
    /**
     * Click
     */
    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.fragment_prize_list_buttonHelp) {
            MessageDialog messageDialog = MessageDialog.newInstanceWithButtons(1,
                    MessageDialog.ButtonsType.Ok, getString(R.string.app_name_help),
                    getString(R.string.fragment_prize_list_info1), 0, "");
            messageDialog.show(getActivity().getSupportFragmentManager(), "Help1");
        }
        if (id == R.id.fragment_prize_list_fab1) {
            // добавление ========================================================
            // создадим компонент и покажем его
            final String prizeKey = AppHelper.newUuid();
            String dialogTitle = getString(R.string.dialog_prize_title);
            PrizeDialogFragment dialog = PrizeDialogFragment.newInstance(101,
                    dialogTitle,
                    prizeKey,
                    0, 0,
                    prizeKey, "");
            dialog.show(getActivity().getSupportFragmentManager(), "PrizeNew1");
        }
    }

    /* [ ОТЧЕТ ] =============================================================================== */
    void loadPrizes() {
        // sendCommand(true) comes before the load, and the finally block makes sure
        // sendCommand(false) follows it even if the load throws.
        try {
            sendCommand(true);
            MainApp.getInstance().getStatusManager().load();
        } finally {
            sendCommand( false);
        }
    }

    /**
     * Refresh counter
     */
    void updateCountText() {
        // Reads the list from the status manager again, rather than from the adapter.
        List<PrizeItem> tmpList = MainApp.getInstance().getStatusManager().getPrizes();

        int qty = tmpList.size();
        // qty is passed twice: once to choose the plural form and once as the number put into the
        // text, so 1 and 5 can produce differently worded labels.
        String text = getResources().getQuantityString(R.plurals.numberOfPrizes, qty, qty);

        countLabelView.setText(text);
    }
    
    /**
     * On Resume
     */
    @Override
    public void onResume() {
        // The list and title are refreshed from the status manager's current list; the status
        // manager is not reloaded here.
        super.onResume();
        // The list and title are refreshed on every resume.
        this.refreshList();
    }

    /**
     * Reload prizes
     */
    void reloadPrizes() {
        // Delegates to loadPrizes, so every reload runs between the two sendCommand calls.
        loadPrizes();
    }
}
