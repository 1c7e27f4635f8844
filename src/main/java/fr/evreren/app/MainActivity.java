/*
 * Builds the main screen: it shows the current streak and its record, records today when the
 * flower button is pressed, and edits the daily reminder switch and time. Each reminder change is
 * saved to the shared preferences from Serie.prefs and then passed to Planificateur.planifier, so
 * the armed alarm follows the stored values. afficher recomputes the display from Serie.calculer
 * on every resume and after every press.
 */
package fr.evreren.app;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

/**
 * Écran de l'application : la série et son record, le bouton qui fait
 * fleurir aujourd'hui, et le réglage du rappel quotidien.
 */
public class MainActivity extends Activity {

    private TextView compte;
    private TextView record;

    @Override
    protected void onCreate(Bundle etat) {
        super.onCreate(etat);
        setContentView(R.layout.activity_main);
        compte = findViewById(R.id.compte);
        record = findViewById(R.id.record);
        findViewById(R.id.fleurir).setOnClickListener(v -> fleurir());

        SharedPreferences p = Serie.prefs(this);
        Switch rappel = findViewById(R.id.rappel);
        // Saved values are applied before the listeners are attached, so restoring them neither
        // writes the preferences nor re-arms the alarm.
        rappel.setChecked(p.getBoolean(Serie.CLE_RAPPEL, true));
        rappel.setOnCheckedChangeListener((b, actif) ->
                regler(p.edit().putBoolean(Serie.CLE_RAPPEL, actif)));

        TimePicker heure = findViewById(R.id.heure);
        int minutes = p.getInt(Serie.CLE_HEURE, Serie.HEURE_DEFAUT);
        heure.setIs24HourView(true);
        // The time is stored as minutes since midnight: 450 gives hour 7 and minute 30, and the
        // listener rebuilds it as h * 60 + m.
        heure.setHour(minutes / 60);
        heure.setMinute(minutes % 60);
        heure.setOnTimeChangedListener((t, h, m) ->
                regler(p.edit().putInt(Serie.CLE_HEURE, h * 60 + m)));

        Planificateur.planifier(this);
    }

    @Override
    protected void onResume() {
        // Relu à chaque retour : la série dépend de la date du jour.
        super.onResume();
        afficher();
    }

    /** Enregistre un réglage du rappel, puis le replanifie. */
    private void regler(SharedPreferences.Editor modif) {
        modif.apply();
        Planificateur.planifier(this);
    }

    /** Ajoute aujourd'hui aux jours fleuris (sans effet s'il y est déjà). */
    private void fleurir() {
        // A mutable copy is needed to append today; a second press on the same day adds a
        // duplicate, which ecrireJours drops when it rewrites the list.
        List<String> jours = new ArrayList<>(Serie.lireJours(this));
        jours.add(LocalDate.now().toString());
        Serie.ecrireJours(this, String.join(",", jours));
        // Widgets are refreshed before the screen so that they show the same new state.
        SerieWidget.rafraichir(this);
        afficher();
    }

    private void afficher() {
        Serie.Etat e = Serie.calculer(this);
        compte.setText(e.jours + " " + SerieWidget.libelle(this, e));
        record.setText(getString(R.string.record, e.record));
    }
}
