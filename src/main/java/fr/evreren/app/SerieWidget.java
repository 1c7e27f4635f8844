package fr.evreren.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

/**
 * Widget d'écran d'accueil : la série en chiffre, le statut du jour et
 * l'histogramme de la semaine. Il relit le même calcul via
 * {@link Serie}. Cliquer le widget ouvre l'application.
 *
 * <p>Rafraîchi quand la série change, via {@link #rafraichir(Context)}.
 */
public class SerieWidget extends AppWidgetProvider {

    /** Émis quand l'état de la série change. */
    public static final String ACTION_SERIE_CHANGEE = "fr.evreren.app.SERIE_CHANGEE";

    /**
     * These slots follow the order of Etat.semaine: index 0 is six days ago and index 6 is today.
     */
    private static final int[] CASES = {
            R.id.jour0, R.id.jour1, R.id.jour2, R.id.jour3, R.id.jour4, R.id.jour5, R.id.jour6
    };
    private static final int[] LETTRES = {
            R.id.lettre0, R.id.lettre1, R.id.lettre2, R.id.lettre3, R.id.lettre4, R.id.lettre5, R.id.lettre6
    };

    /** Demande le redessin de tous les widgets. À appeler après un changement de série. */
    public static void rafraichir(Context c) {
        Context ctx = c.getApplicationContext();
        // Targeting this provider class explicitly means only this receiver gets the broadcast.
        Intent i = new Intent(ctx, SerieWidget.class);
        i.setAction(ACTION_SERIE_CHANGEE);
        ctx.sendBroadcast(i);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The parent class still dispatches the standard widget broadcasts, such as updates and
        // enabling.
        super.onReceive(context, intent);
        if (ACTION_SERIE_CHANGEE.equals(intent.getAction())) {
            AppWidgetManager mgr = AppWidgetManager.getInstance(context);
            ComponentName cn = new ComponentName(context, SerieWidget.class);
            int[] ids = mgr.getAppWidgetIds(cn);
            // With no widget placed, nothing is computed.
            if (ids != null && ids.length > 0) {
                onUpdate(context, mgr, ids);
            }
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager mgr, int[] ids) {
        // The state is computed once and shared by every widget.
        Serie.Etat e = Serie.calculer(context);
        for (int id : ids) {
            mgr.updateAppWidget(id, dessiner(context, e));
        }
    }

    @Override
    public void onEnabled(Context context) {
        // Premier widget posé : lancer la planification.
        Planificateur.planifier(context);
    }

    /** Libellé du compte, repris par l'écran de l'application. */
    static String libelle(Context c, Serie.Etat e) {
        String libelle;
        if (e.jours == 0) libelle = c.getString(R.string.widget_aucune);
        else if (e.jours == 1) libelle = c.getString(R.string.widget_jour);
        else libelle = c.getString(R.string.widget_jours);
        return libelle;
    }

    private RemoteViews dessiner(Context c, Serie.Etat e) {
        RemoteViews v = new RemoteViews(c.getPackageName(), R.layout.widget_serie);

        v.setTextViewText(R.id.compte, String.valueOf(e.jours));

        v.setTextViewText(R.id.libelle, libelle(c, e));

        // A positive count without today's bloom means the streak is held on yesterday, shown as
        // pending.
        int fleur = e.fleuriAujourdhui ? R.drawable.fleur_grande
                : (e.jours > 0 ? R.drawable.fleur_grande_sursis : R.drawable.fleur_grande_eteinte);
        v.setImageViewResource(R.id.fleur, fleur);

        for (int i = 0; i < 7; i++) {
            v.setImageViewResource(CASES[i],
                    e.semaine[i] ? R.drawable.fleur_petite : R.drawable.fleur_petite_vide);
            v.setTextViewText(LETTRES[i], e.lettres[i]);
        }

        // Tap sur le widget → ouvrir l'application.
        Intent open = new Intent(c, MainActivity.class);
        // NEW_TASK is required to start an activity from outside one. SINGLE_TOP reuses the
        // activity if it is already on top.
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 makes every widget share one PendingIntent. FLAG_IMMUTABLE is required
        // when targeting Android 12 and later.
        PendingIntent pi = PendingIntent.getActivity(c, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        v.setOnClickPendingIntent(R.id.racine, pi);

        return v;
    }
}
