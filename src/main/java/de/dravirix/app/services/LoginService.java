/*
 * Holds the shared login pieces: a thin mapping of shop posts into ServiceResult, the disposable
 * of the keep-alive timer, and the cleanup of stored credentials.
 */
package de.dravirix.app.services;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import de.dravirix.app.db.AppDatabase;
import de.dravirix.app.loader.DataLoader;
import de.dravirix.app.model.DataResponse;
import de.dravirix.app.services.result.ServiceResult;

import io.reactivex.Flowable;
import io.reactivex.disposables.Disposable;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The user's session at the shop: posts to it, holds the login timer that TimerService starts,
 * and the stored login in the app's database.
 */
@Singleton
public class LoginService {
    private final DataLoader dataLoader;
    private final AppDatabase database;
    /**
     * Package-private so that TimerService can store the running timer here; null before the first
     * start and after unsubscribeTimer.
     */
    Disposable timer;

    @Inject
    public LoginService(DataLoader dataLoader, AppDatabase database) {
        this.dataLoader = dataLoader;
        this.database = database;
    }

    /**
     * Emits CODE_OK with the shop's "message", or the shop's status code with its error message.
     */
    public Flowable<ServiceResult> doPostUserData(String url, Map<String, Object> data) {
        // The cast holds because DataLoader emits only DataResponse. HTTP and connection failures
        // arrive as the Flowable's error, not as a result.
        return dataLoader.postDataToServer(url, data).map(res -> {
            DataResponse response = (DataResponse) res;
            return response.isOk()
                    ? new ServiceResult(ServiceResult.CODE_OK, response.getData().optString("message"))
                    : new ServiceResult(response.getStatus().getCode(), response.getStatus().getErrorMsg());
        });
    }

    /**
     * Disposing an already disposed timer does nothing, so stopping twice does no harm; unlike
     * unsubscribeTimer, this keeps the reference.
     */
    public void stopTimer() {
        if (timer != null) {
            timer.dispose();
        }
    }

    public void unsubscribeTimer() {
        stopTimer();
        timer = null;
    }

    public void resetPasswordFromDBandClearOfflineTickets() {
        SQLiteDatabase db = database.getWritableDatabase();
        ContentValues noPassword = new ContentValues();
        noPassword.putNull("password");
        // With no where clause, every stored account loses its password and every offline ticket
        // is deleted, while the user rows themselves remain.
        db.update("user", noPassword, null, null);
        db.delete("offline_ticket", null, null);
    }
}
