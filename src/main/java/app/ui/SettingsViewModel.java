/*
 * Gives settings screens access to the shared PermissionRepository, fetched once in the
 * constructor with the Application. Each method forwards to that repository and returns its result
 * unchanged, so this class adds no state or logic of its own.
 */
package app.ui;

import android.app.Activity;
import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LiveData;

import app.permissions.PermissionRepository;

public class SettingsViewModel extends AndroidViewModel {
    private final PermissionRepository repository;

    public SettingsViewModel(Application application) {
        super(application);
        repository = PermissionRepository.getInstance(application);
    }

    public LiveData<Boolean> observeStatus(String code) {
        return repository.observeStatus(code);
    }

    public LifecycleObserver getAppState() {
        return repository.getAppState();
    }

    public boolean checkAccess(Activity activity, String code) {
        return repository.checkAccess(activity, code);
    }


}
