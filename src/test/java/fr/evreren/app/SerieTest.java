/*
 * Unit tests for Serie's storage and streak arithmetic: cleaning and trimming the stored date
 * list, and computing the count, the grace state, the record and the last seven days for a fixed
 * today.
 */
package fr.evreren.app;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SerieTest {

    @Test
    public void ecrireJoursGardeLesDatesValidesTrieesEtLes400PlusRecentes() {
        var c = RuntimeEnvironment.getApplication();
        // Spaces are trimmed, duplicates removed and entries that are not valid ISO dates (abc,
        // month 13, slashes, the empty tail) dropped, and the result is sorted ascending.
        assertEquals(List.of("2026-03-01", "2026-03-02"),
                Serie.ecrireJours(c, "2026-03-02, 2026-03-01,2026-03-02,abc,2026-13-01,2026/03/03,"));
        StringBuilder brut = new StringBuilder();
        for (int i = 499; i >= 0; i--) brut.append(LocalDate.of(2025, 1, 1).plusDays(i)).append(',');
        List<String> jours = Serie.ecrireJours(c, brut.toString());
        assertEquals(400, jours.size());
        // 500 consecutive days starting 2025-01-01 are given newest first; keeping the 400 most
        // recent drops the first 100, so the oldest kept is 2025-01-01 plus 100 days, 2025-04-11.
        assertEquals("2025-04-11", jours.get(0));
        assertEquals(jours, Serie.lireJours(c));
    }

    @Test
    public void calculerCompteDepuisAujourdhuiOuHierEtZeroApresUnJourManque() {
        List<String> jours = List.of("2026-12-10", "2026-12-11", "2026-12-13", "2026-12-14", "2026-12-15");
        // Today (16th) is missing, so the count runs back from yesterday over 15, 14 and 13, and
        // the gap on the 12th stops it at 3; the 10th and 11th give only 2, so the record is also
        // 3.
        Serie.Etat e = Serie.calculer(jours, LocalDate.of(2026, 12, 16));
        assertEquals(3, e.jours);
        assertTrue(e.enSursis);
        assertEquals(3, e.record);
        // The week covers the 10th to the 16th, oldest first, and each letter is the French
        // initial of that day.
        assertArrayEquals(new boolean[] {true, true, false, true, true, true, false}, e.semaine);
        assertArrayEquals(new String[] {"J", "V", "S", "D", "L", "M", "M"}, e.lettres);

        e = Serie.calculer(List.of("2026-12-15", "2026-12-16"), LocalDate.of(2026, 12, 16));
        assertEquals(2, e.jours);
        assertFalse(e.enSursis);
        // On the 17th, neither the 17th nor the 16th is recorded, so the streak drops to 0.
        assertEquals(0, Serie.calculer(jours, LocalDate.of(2026, 12, 17)).jours);
    }
}
