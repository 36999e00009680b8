package fr.jalnevio.montv;

/** The settings screen used on TV. */
public class TvSettings extends Settings {
}
