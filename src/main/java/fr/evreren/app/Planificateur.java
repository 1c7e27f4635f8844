/*
 * Keeps a single daily reminder alarm in step with the preferences and checks, when it fires,
 * whether a notification is needed. planifier reads the on/off flag and the time in minutes, then
 * either cancels the alarm or arms the next occurrence of that time. onReceive posts a
 * notification only if today is not yet recorded, and always ends by calling planifier, because
 * each alarm fires once and the next day's alarm must be armed from inside the receiver.
 */
package fr.evreren.app;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.time.LocalDateTime;
import java.time.ZoneId;

/**
 * Rappel quotidien : arme l'alarme à l'heure choisie et, quand elle sonne,
 * notifie si la fleur du jour n'est pas encore posée.
 */
public class Planificateur extends BroadcastReceiver {

    private static final String CANAL = "rappel";

    /** Arme le prochain rappel (aujourd'hui si l'heure est à venir, sinon demain), ou l'annule. */
    public static void planifier(Context c) {
        SharedPreferences p = Serie.prefs(c);
        AlarmManager am = c.getSystemService(AlarmManager.class);
        // The same request code and intent give back the same PendingIntent each time, so cancel
        // removes the pending alarm and set replaces it instead of adding a second one.
        PendingIntent pi = PendingIntent.getBroadcast(c, 0, new Intent(c, Planificateur.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if (!p.getBoolean(Serie.CLE_RAPPEL, true)) {
            am.cancel(pi);
            return;
        }
        int minutes = p.getInt(Serie.CLE_HEURE, Serie.HEURE_DEFAUT);
        LocalDateTime maintenant = LocalDateTime.now();
        LocalDateTime prochain = maintenant.toLocalDate().atTime(minutes / 60, minutes % 60);
        // Example: with 19:00 stored (1140 minutes) and a current time of 20:15, today at 19:00 is
        // not in the future, so the alarm moves to tomorrow at 19:00; a time exactly equal to now
        // also goes to tomorrow.
        if (!prochain.isAfter(maintenant)) prochain = prochain.plusDays(1);
        // Alarme inexacte : pas besoin de la permission des alarmes exactes.
        am.set(AlarmManager.RTC_WAKEUP,
                prochain.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(), pi);
    }

    @Override
    public void onReceive(Context c, Intent intent) {
        if (!Serie.calculer(c).fleuriAujourdhui) {
            NotificationManager nm = c.getSystemService(NotificationManager.class);
            // Recreating the channel with the same id on each alarm does no harm, and it ensures
            // the channel exists before the notification is posted.
            nm.createNotificationChannel(new NotificationChannel(CANAL,
                    c.getString(R.string.canal_rappel), NotificationManager.IMPORTANCE_DEFAULT));
            Notification n = new Notification.Builder(c, CANAL)
                    .setSmallIcon(R.drawable.fleur_petite)
                    .setContentTitle(c.getString(R.string.rappel_titre))
                    .setContentText(c.getString(R.string.rappel_texte))
                    .setContentIntent(PendingIntent.getActivity(c, 0, new Intent(c, MainActivity.class),
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                    .setAutoCancel(true)
                    .build();
            // The fixed id 1 makes each new reminder replace any earlier one that is still shown.
            nm.notify(1, n);
        }
        planifier(c);
    }
}
