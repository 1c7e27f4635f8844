/*
 * Robolectric tests that drive the widget, the screen and the reminder as the system would. They
 * place widgets through the shadow widget manager, build the activity, click its views, and fire
 * alarms from the shadow alarm manager. Each test then checks the stored days, the widget views,
 * the alarm list and the notifications. Because every expected date is derived from today, the
 * results do not depend on the day the tests run.
 */
package fr.evreren.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.List;

/** Le widget, l'écran et le rappel, lancés comme Android le fait. */
@RunWith(RobolectricTestRunner.class)
public class ApplicationTest {

    private final android.app.Application app = RuntimeEnvironment.getApplication();
    private final LocalDate auj = LocalDate.now();

    /** Pose n widgets comme un lanceur, et rend la vue du dernier. */
    private View poser(int n) {
        var mgr = shadowOf(AppWidgetManager.getInstance(app));
        // The widget ids come back in creation order, so index n - 1 is the last widget placed.
        return mgr.getViewFor(mgr.createWidgets(SerieWidget.class, R.layout.widget_serie, n)[n - 1]);
    }

    private static String texte(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static int image(View v, int id) {
        // The result is the drawable resource id that the image view was loaded from, which lets
        // tests compare against R.drawable constants.
        return shadowOf(((ImageView) v.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Le seul rappel armé, à la prochaine occurrence de l'heure donnée en minutes. */
    private ScheduledAlarm rappelA(int minutes) {
        List<ScheduledAlarm> alarmes = shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms();
        // Exactly one alarm must exist, so re-arming is expected to replace the previous alarm and
        // not add another.
        assertEquals(1, alarmes.size());
        var quand = LocalDateTime.ofInstant(Instant.ofEpochMilli(alarmes.get(0).triggerAtTime), ZoneId.systemDefault());
        assertEquals(minutes, quand.getHour() * 60 + quand.getMinute());
        // The trigger time must fall within the next 24 hours, which rules out an alarm left in
        // the past or pushed one day too far.
        assertTrue(quand.isAfter(LocalDateTime.now()) && quand.isBefore(LocalDateTime.now().plusDays(1)));
        return alarmes.get(0);
    }

    @Test
    public void widgetPoseMontreLaSerieEnSursisArmeLeRappelEtOuvreLEcran() {
        // Yesterday and the day before are recorded but today is not, giving a streak of 2 that is
        // still open today; slot jour5 is yesterday (filled) and jour6 is today (empty).
        Serie.ecrireJours(app, auj.minusDays(1) + "," + auj.minusDays(2));
        View v = poser(1);
        assertEquals("2", texte(v, R.id.compte));
        assertEquals("jours", texte(v, R.id.libelle));
        assertEquals(R.drawable.fleur_grande_sursis, image(v, R.id.fleur));
        assertEquals(R.drawable.fleur_petite, image(v, R.id.jour5));
        assertEquals(R.drawable.fleur_petite_vide, image(v, R.id.jour6));
        assertEquals(Serie.calculer(app).lettres[6], texte(v, R.id.lettre6));
        // Placing a widget is enough to arm the reminder at 19:00 without ever opening the screen.
        rappelA(19 * 60);

        v.performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void fleurirUneFoisParJourRafraichitChaqueWidget() {
        View v = poser(2);
        assertEquals("aucune série", texte(v, R.id.libelle));
        assertEquals(R.drawable.fleur_grande_eteinte, image(v, R.id.fleur));

        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.findViewById(R.id.fleurir).performClick();
        a.findViewById(R.id.fleurir).performClick();
        // Pending main-looper work, such as the widget updates triggered by the clicks, is run
        // before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
        // Two presses on the same day leave a single stored date.
        assertEquals(List.of(auj.toString()), Serie.lireJours(app));
        assertEquals("1 jour", texte(a.getWindow().getDecorView(), R.id.compte));
        assertEquals("Record : 1", texte(a.getWindow().getDecorView(), R.id.record));
        assertEquals("jour", texte(v, R.id.libelle));
        assertEquals(R.drawable.fleur_grande, image(v, R.id.fleur));
    }

    @Test
    public void ecranRegleLHeureDuRappelPuisLeCoupe() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        rappelA(Serie.HEURE_DEFAUT);
        TimePicker heure = a.findViewById(R.id.heure);
        heure.setHour(7);
        heure.setMinute(30);
        // 7 hours and 30 minutes give 7 * 60 + 30 = 450 stored minutes, and the alarm is re-armed
        // at that time.
        assertEquals(450, Serie.prefs(app).getInt(Serie.CLE_HEURE, 0));
        rappelA(450);

        // Clicking the switch turns it off, which stores false and leaves no scheduled alarm.
        a.findViewById(R.id.rappel).performClick();
        assertFalse(Serie.prefs(app).getBoolean(Serie.CLE_RAPPEL, true));
        assertTrue(shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());
    }

    @Test
    public void rappelNotifieSeulementSiAujourdhuiNEstPasFleuri() {
        var alarmes = shadowOf(app.getSystemService(AlarmManager.class));
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        Planificateur.planifier(app);
        alarmes.fireAlarm(rappelA(19 * 60));
        shadowOf(Looper.getMainLooper()).idle();
        // With no days recorded, the reminder posts a notification whose tap opens MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent)
                .getSavedIntent().getComponent().getClassName());

        nm.cancelAll();
        Serie.ecrireJours(app, auj.toString());
        alarmes.fireAlarm(rappelA(19 * 60));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        // Even when no notification is posted, onReceive re-arms the alarm, so exactly one alarm
        // is found again.
        rappelA(19 * 60);
    }
}
