import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Data generator for the game: writes the paged data file "d0" (read by Rider.loadIndex/readFrame/readValue).
 * Build tool only (JDK 17, no dependencies, not part of the MIDlet):  java tools/GenData.java <outdir>
 *
 * API (all static, see the sections below):
 *   Data d = new Data();                     resource ids 0..86; never-touched ids are written as empty frames
 *   Frame f = d.frame(id);                   deps preset from Rider.getSlot (42..78); override with f.deps(slot...)
 *       slots = ids, except string slots 0/1 = resources 79/80 en, 81/82 es, 83/84 fr, 85/86 it, 0/1 de
 *   int i = f.add(val);  f.add(v1, v2...);   exported (top-level) values, index i = Rider.slotAt(i, frame)
 *   d.write(dir) / d.build()                 -> dir/d0 (one page: page size = total size)
 * Values (Val); writing the SAME Val object twice in a frame writes a back reference; a Val exported by a
 * dependency frame is referenced automatically; Data.ext(slot, i) references export i of dependency slot:
 *   text(String) 1 (windows-1252, 0-terminated) | integer 10 | ints 11 | shortV -4 | byteV -3 | bool -2
 *   frames8(short[] 8 per frame) 7 | shorts(short[]) 16 | sound(fmt, bytes) 12
 *   image(BufferedImage[, keep]) 3 | blank(w, h, rgb) 3 | clear(w, h) 3 | recolor(image, rgb[]) 9 (palette swap)
 *   sheet(short[] coords, image) 8 | font(java.awt.Font[, int[] codes, gap]) 5 (face: BitmapFont(1) with its type-6 glyph
 *   table, type-8 sheet and type-3 image; gap = extra pixels between wrapped lines, read into BitmapFont.kind)
 *   recolor(FontVal, rgb) 5 (same glyph table, sheet image palette-swapped: white -> rgb)
 *   label(rect, text, font, style, wrap) 20 | picture(rect, image) 2 | sprite(rect, image, sheet, frame) 19
 *   box(rect, rgb) 17 | panel(rect) 13 | holder(rect, content, offX, offY, extra, minLen, flags) 18
 *   list(rect, prev, next, viewport, offX, offY, cap, children...) 22
 *   list2(rect, prev, next, viewport, offX, offY, cap, selected, state, extra, children...) 23
 *   timeline(mode, length, scale, items...) 14 | keyed(mode, length, short[] cache) 21
 *   motion(target, duration, flag, short[] values) 15
 *   rect(x, y, w, h)[.mirror()][.in(node)] = widget header; .in(node): the widget joins that node (Widget.readHeader),
 *   the node must be complete before (written earlier or exported by a dependency); list items join the list anyway
 * The game finds the file as "/d0" on the classpath (JAR root): Rider.openPage(0) with base name "/d".
 * Low level: Out (u8, beShort, int32, packed = Rider.readPackedShort, varint = Rider.readVarInt), Ctx
 * (typed/plain value slots: Ctx.typed(v) = type byte follows a new value, Ctx.plain(v, type) = reader's default).
 */
public class GenData {

    // The start-up screens: language menu (frame 55), splashes (52, 49), sound question (dialog frame 68), intro (50)
    // and main menu (67); fonts in slot 3, the title font in slot 5, the texts of each language in slot 1.
    static final String[] LANGUAGES = {"English", "Espa\u00f1ol", "Fran\u00e7ais", "Deutsch", "Italiano"};
    static final int[] LANGUAGE_CODES = {24, 25, 26, 28, 29};            // 21 + language code 3, 4, 5, 7, 8
    // per language, in the order of Data.variants(1): en, es, fr, it, de
    static final String[][] TEXTS = {
        {"OK", "Back", "Yes", "No", "Exit", "Play", "Options", "Customize", "Stats", "Rewards", "Help", "About",
         "More Games", "Reset", "Quit", "Sound", "Turn the sound on?", "Press any key", "Main menu"},
        {"Aceptar", "Atr\u00e1s", "S\u00ed", "No", "Salir", "Jugar", "Opciones", "Personalizar", "Estad\u00edsticas",
         "Premios", "Ayuda", "Acerca de", "M\u00e1s juegos", "Reiniciar", "Salir", "Sonido", "\u00bfActivar el sonido?",
         "Pulsa una tecla", "Men\u00fa principal"},
        {"OK", "Retour", "Oui", "Non", "Quitter", "Jouer", "Options", "Personnaliser", "Statistiques", "R\u00e9compenses",
         "Aide", "\u00c0 propos", "Plus de jeux", "R\u00e9initialiser", "Quitter", "Son", "Activer le son ?",
         "Appuyez sur une touche", "Menu principal"},
        {"OK", "Indietro", "S\u00ec", "No", "Esci", "Gioca", "Opzioni", "Personalizza", "Statistiche", "Premi", "Aiuto",
         "Info", "Altri giochi", "Azzera", "Esci", "Audio", "Attivare l'audio?", "Premi un tasto", "Menu principale"},
        {"OK", "Zur\u00fcck", "Ja", "Nein", "Beenden", "Spielen", "Optionen", "Anpassen", "Statistik", "Belohnungen",
         "Hilfe", "Info", "Mehr Spiele", "Zur\u00fccksetzen", "Beenden", "Ton", "Ton einschalten?", "Taste dr\u00fccken",
         "Hauptmen\u00fc"}};
    // the texts of the menu screens (options, customise, stats, rewards, about, help, info, more games, quit, dialogs)
    static final String[][] SCREEN_TEXTS = {
        {"On", "Off", "Vibration", "Tips before a run", "Skater", "Board", "Wheels", "Done", "Best score",
         "Best multiplier", "Best combo", "Favourite trick", "Complete", "Clear the tracks to light them all.",
         "Skate version %v. A skateboarding game for MIDP 2.0 phones.", "%v",
         "Ride the tracks, do tricks and combos and complete the goals of a track to unlock the next one.",
         "Up/Down change lane, Left/Right push and do tricks, 5 jumps (hold it to jump higher), * slows time down, # shows the goal.",
         "Tip: land your tricks to bank the points. Tricks in a row raise the multiplier.",
         "Find more games on the web.", "Thanks for playing Skate! See you on the next session.",
         "Quit", "Quit the game?", "Continue", "Continue the saved game?", "Goals", "Choose another goal?",
         "Reset", "Reset all progress?", "More Games", "Leave the game to browse more games?", "Main menu",
         "Leave this run?", "Controls", "Paused", "Resume", "Goals", "Take a break!",
         "Menu", "Pause", "Tracks", "Try again", "Select", "Ride", "Goal failed!", "Get up", "Jump", "Grind", "SLOW", "Finish!", "Watch out!"},
        {"S\u00ed", "No", "Vibraci\u00f3n", "Consejos", "Patinador", "Tabla", "Ruedas", "Hecho", "Mejor puntuaci\u00f3n",
         "Mejor multiplicador", "Mejor combo", "Truco favorito", "Completado", "Supera las pistas para encenderlos todos.",
         "Skate versi\u00f3n %v. Un juego de skate para m\u00f3viles MIDP 2.0.", "%v",
         "Recorre las pistas, haz trucos y combos y completa los objetivos para desbloquear la siguiente pista.",
         "Arriba/Abajo cambia de carril, Izquierda/Derecha impulsa y hace trucos, 5 salta, * ralentiza, # muestra el objetivo.",
         "Consejo: aterriza tus trucos para sumar los puntos.",
         "Encuentra m\u00e1s juegos en la web.", "\u00a1Gracias por jugar a Skate!",
         "Salir", "\u00bfSalir del juego?", "Continuar", "\u00bfContinuar la partida guardada?", "Objetivos",
         "\u00bfElegir otro objetivo?", "Reiniciar", "\u00bfBorrar todo el progreso?", "M\u00e1s juegos",
         "\u00bfSalir para ver m\u00e1s juegos?", "Men\u00fa principal", "\u00bfAbandonar la partida?", "Controles", "Pausa", "Continuar", "Objetivos", "\u00a1T\u00f3mate un respiro!",
         "Men\u00fa", "Pausa", "Pistas", "Reintentar", "Elegir", "Patinar", "\u00a1Objetivo fallido!", "Levantarse", "Saltar", "Deslizar", "LENTO", "\u00a1Meta!", "\u00a1Cuidado!"},
        {"Oui", "Non", "Vibreur", "Conseils", "Skateur", "Planche", "Roues", "Termin\u00e9", "Meilleur score",
         "Meilleur multiplicateur", "Meilleur combo", "Figure pr\u00e9f\u00e9r\u00e9e", "Progression", "Terminez les pistes pour tous les allumer.",
         "Skate version %v. Un jeu de skate pour mobiles MIDP 2.0.", "%v",
         "Parcourez les pistes, faites des figures et des combos, r\u00e9ussissez les objectifs pour d\u00e9bloquer la piste suivante.",
         "Haut/Bas change de couloir, Gauche/Droite pousse et fait des figures, 5 saute, * ralentit, # montre l'objectif.",
         "Conseil : r\u00e9ceptionnez vos figures pour gagner les points.",
         "D\u00e9couvrez d'autres jeux sur le web.", "Merci d'avoir jou\u00e9 \u00e0 Skate !",
         "Quitter", "Quitter le jeu ?", "Continuer", "Continuer la partie ?", "Objectifs", "Choisir un autre objectif ?",
         "R\u00e9initialiser", "Effacer toute la progression ?", "Plus de jeux", "Quitter pour voir d'autres jeux ?",
         "Menu principal", "Abandonner la partie ?", "Commandes", "Pause", "Reprendre", "Objectifs", "Faites une pause !",
         "Menu", "Pause", "Pistes", "R\u00e9essayer", "Choisir", "Rouler", "Objectif rat\u00e9 !", "Se relever", "Sauter", "Grinder", "RALENTI", "Arriv\u00e9e !", "Attention !"},
        {"S\u00ec", "No", "Vibrazione", "Consigli", "Skater", "Tavola", "Ruote", "Fatto", "Punteggio migliore",
         "Moltiplicatore migliore", "Combo migliore", "Trick preferito", "Completato", "Completa le piste per accenderli tutti.",
         "Skate versione %v. Un gioco di skate per cellulari MIDP 2.0.", "%v",
         "Percorri le piste, fai trick e combo, completa gli obiettivi per sbloccare la pista successiva.",
         "Su/Gi\u00f9 cambia corsia, Sinistra/Destra spinge e fa trick, 5 salta, * rallenta, # mostra l'obiettivo.",
         "Consiglio: atterra i trick per incassare i punti.",
         "Scopri altri giochi sul web.", "Grazie per aver giocato a Skate!",
         "Esci", "Uscire dal gioco?", "Continua", "Continuare la partita salvata?", "Obiettivi", "Scegliere un altro obiettivo?",
         "Azzera", "Cancellare tutti i progressi?", "Altri giochi", "Uscire per vedere altri giochi?", "Menu principale",
         "Abbandonare la partita?", "Comandi", "Pausa", "Riprendi", "Obiettivi", "Fai una pausa!",
         "Menu", "Pausa", "Piste", "Riprova", "Scegli", "Vai", "Obiettivo fallito!", "Rialzati", "Salta", "Grind", "LENTO", "Traguardo!", "Attenzione!"},
        {"Ein", "Aus", "Vibration", "Tipps", "Skater", "Brett", "Rollen", "Fertig", "Bester Punktestand",
         "Bester Multiplikator", "Beste Kombo", "Lieblingstrick", "Geschafft", "Schaffe die Strecken, um alle freizuschalten.",
         "Skate Version %v. Ein Skateboard-Spiel f\u00fcr MIDP-2.0-Handys.", "%v",
         "Fahre die Strecken, mache Tricks und Kombos und erf\u00fclle die Ziele, um die n\u00e4chste Strecke freizuschalten.",
         "Hoch/Runter wechselt die Spur, Links/Rechts schiebt an und macht Tricks, 5 springt, * verlangsamt, # zeigt das Ziel.",
         "Tipp: lande deine Tricks, um die Punkte zu sichern.",
         "Mehr Spiele im Web.", "Danke f\u00fcrs Spielen!",
         "Beenden", "Spiel beenden?", "Weiter", "Gespeichertes Spiel fortsetzen?", "Ziele", "Ein anderes Ziel w\u00e4hlen?",
         "Zur\u00fccksetzen", "Gesamten Fortschritt l\u00f6schen?", "Mehr Spiele", "Spiel verlassen f\u00fcr mehr Spiele?",
         "Hauptmen\u00fc", "Runde abbrechen?", "Steuerung", "Pause", "Weiter", "Ziele", "Mach mal Pause!",
         "Men\u00fc", "Pause", "Strecken", "Nochmal", "W\u00e4hlen", "Fahren", "Ziel verfehlt!", "Aufstehen", "Springen", "Grinden", "LANGSAM", "Ziel!", "Achtung!"}};
    /**
     * Indices into a language's own texts, which hold TEXTS first and then SCREEN_TEXTS. ON = 19
     * because TEXTS has 19 entries, and RUN = 57 is SCREEN_TEXTS[38], "Menu".
     */
    static final int ON = 19, OFF = 20, VIBRATION = 21, TIPS = 22, PACKS = 23, DONE = 26, STATS = 27, REWARD_INFO = 32,
        ABOUT = 33, VERSION = 34, HELP = 35, MORE = 38, BYE = 39, DIALOGS = 40, CONTROLS = 52, PAUSED = 53, RUN = 57;
    /**
     * Indices into TEXTS, the same positions in every language; MAIN_MENU = 18 is the last of its
     * 19 entries.
     */
    static final int OK = 0, BACK = 1, YES = 2, NO = 3, EXIT = 4, PLAY = 5, SOUND = 15, SOUND_ON = 16, ANY_KEY = 17,
        MAIN_MENU = 18;
    // main menu items: text index and command (Rider.handleAction)
    static final int[][] MENU = {{PLAY, 2}, {6, 7}, {7, 75}, {8, 6}, {12, 9}, {9, 81}, {10, 8}, {11, 10}, {13, 16},
        {14, 11}};
    // first export of the texts in slot 1 (frame 1 holds the game's texts at 0..162 before them)
    static final int FIRST_TEXT = 163;
    static final int INK = 0xffffff, SKY = 0x1e3c78, DARK = 0x0a1428, BAR = 0x2850a0, HIGHLIGHT = 0xffd200;

    /**
     * The English own texts, slot 1 exports from FIRST_TEXT on; set in main before any screen is
     * built.
     */
    static Val[] texts;

    public static void main(String[] args) throws IOException {
        // Without an argument the file goes to src/main/resources.
        Path dir = Path.of(args.length > 0 ? args[0] : "src/main/resources");
        Data d = new Data();
        // Frame 3 exports 0 plain, 1 highlighted and 2 dimmed; run() reaches the first two as
        // Data.ext(3, 0) and Data.ext(3, 1).
        FontVal plain = font(new Font(Font.SANS_SERIF, Font.BOLD, 12));
        // Both recolours share the plain glyph table and differ only in the sheet palette.
        Val lit = recolor(plain, HIGHLIGHT), dim = recolor(plain, 0x9098a8);
        d.frame(3).add(plain, lit, dim);
        FontVal title = font(new Font(Font.SANS_SERIF, Font.BOLD, 20));
        // The title font is export 0 of frame 5; the small font added later becomes export 1.
        d.frame(5).add(title);
        // Pack frames in language order en, es, fr, it, de: 80, 82, 84, 86 and 1.
        int[] packs = Data.variants(1);
        // One shared empty text. Repeated uses inside a frame become back references, and because
        // it is export 0 of every language pack, frames depending on slot 1 refer to it there.
        Val filler = text("");
        for (int l = 0; l < packs.length; l++) {
            Frame pack = d.frame(packs[l]);
            // The 163 game texts come first, so the own texts start at FIRST_TEXT and texts[i] is
            // export 163 + i.
            gameTexts(pack, l, filler);
            // Every language must give the same count (English has 19 + 51 = 70), or build() warns
            // that references into slot 1 shift.
            Val[] own = new Val[TEXTS[l].length + SCREEN_TEXTS[l].length];
            for (int i = 0; i < own.length; i++)
                pack.add(own[i] = text(i < TEXTS[l].length ? TEXTS[l][i] : SCREEN_TEXTS[l][i - TEXTS[l].length]));
            // Screens keep the English values. A frame depending on slot 1 finds them by identity
            // in pack 80 and writes a slot-1 index, so whichever pack fills slot 1 supplies the
            // text at that index.
            if (l == 0) texts = own;
            // the quit page's texts (frame 53 reaches the language only through frame 51, which shows slot 0)
            d.frame(Data.variants(0)[l]).add(own[14], own[OK], own[BACK], own[BYE]);
        }
        // Frame 51 depends on slot 0 only and re-exports its four entries, so frame 53 can reach
        // them as Data.ext(51, 0..3).
        for (int i = 0; i < 4; i++) d.frame(51).add(Data.ext(0, i));

        // the sounds of the title screens (slot 19): short silent clips, one per sound slot
        for (int i = 0; i < 6; i++) d.frame(19).add(sound(0, silence(800)));

        FontVal small = font(new Font(Font.SANS_SERIF, Font.BOLD, 12));
        d.frame(5).add(small);
        splash(d.frame(52), title, small, "SKATE", "a skateboarding game");
        splash(d.frame(49), title, small, "240 x 320", "MIDP 2.0");

        // language menu: items with the language codes, softkey texts of each language at 5 + 2 * item
        Frame language = d.frame(55);
        // The language is not chosen yet and frame 55 does not depend on slot 1, so its texts are
        // literals written in the frame itself.
        Val root = screen(language, plain, text("Language"), text("OK"), 19, text("Back"), 1);
        Val[] items = new Val[LANGUAGES.length];
        for (int i = 0; i < items.length; i++) items[i] = item(i, text(LANGUAGES[i]), LANGUAGE_CODES[i], plain);
        language.add(menuList(root, items), cursor(root));
        // The softkey pairs follow the LANGUAGES order (de before it), not the variants order.
        // Item i's pair lands at entries 5 + 2i and 6 + 2i, after the root, the softkeys, the list
        // and the cursor.
        String[][] keys = {{"OK", "Back"}, {"Aceptar", "Atr\u00e1s"}, {"OK", "Retour"}, {"OK", "Zur\u00fcck"}, {"OK", "Indietro"}};
        for (String[] k : keys) language.add(text(k[0]), text(k[1]));

        // sound question: dialog frame 68 (title 5, body 6, texts of dialog 6 at 16/17), yes (14) / no (15)
        Frame dialog = d.frame(68);
        // Empty heading; entries 0-2 are the root and the softkeys, as in every screen.
        root = screen(dialog, plain, filler, texts[OK], 19, texts[BACK], 1);
        // Two answers, cap 2, with item 0 selected at load.
        Val answers = list2(rect(20, 130, 200, 60).in(root), null, null, panel(rect(0, 0, 200, 60)), 0, 0, 2, 0, 1, 0,
                            item(0, texts[YES], 14, plain), item(1, texts[NO], 15, plain));
        // The same object twice: entry 3 holds the list and entry 4 only a back reference to it.
        dialog.add(answers, answers,
                   label(rect(8, 5, 224, 16).in(root), texts[SOUND], plain, 0, false),
                   label(rect(10, 60, 220, 60).in(root), texts[SOUND_ON], plain, 0, true));
        // titles and bodies: 8/9 dialog 5, 10/11 dialog 9, 12/13 dialog 10, 14/15 dialog 7, 16/17 dialog 6, 18/19 dialog 26,
        // 20/21 dialog 11
        dialog.add(filler);
        // Entry 7 is the empty text, so this loop fills entry 8 + i. For i = 8 and 9 it takes the
        // sound title and question. From i = 10 the index drops by 2 so the dialog texts stay
        // consecutive: i = 7 ends at texts[47] and i = 10 continues with texts[48].
        for (int i = 0; i < 14; i++) dialog.add(i == 8 ? texts[SOUND] : i == 9 ? texts[SOUND_ON] : texts[DIALOGS + i - (i > 9 ? 2 : 0)]);

        // intro: title over the sky, any key skips it; entry 3 is its timeline
        Frame intro = d.frame(50);
        Val clock = timeline(0, 9334, 65536);
        // The clock is a child of the intro list and also export 3, where it is a back reference;
        // entries 1 and 2 are written as null.
        intro.add(list(rect(0, 0, 240, 320), null, null, null, 0, 0, 5, box(rect(0, 0, 240, 320), SKY),
            label(rect(0, 120, 240, 28), text("SKATE"), title, 0, false), label(rect(0, 280, 240, 18), texts[ANY_KEY], plain, 0, false),
            clock, skater()), null, null, clock);

        // main menu
        Frame menu = d.frame(67);
        root = screen(menu, plain, texts[MAIN_MENU], texts[OK], 19, texts[EXIT], 11);
        items = new Val[MENU.length];
        for (int i = 0; i < items.length; i++) items[i] = item(i, texts[MENU[i][0]], MENU[i][1], plain);
        menu.add(menuList(root, items), cursor(root));

        // options (frame 69): a row per toggle, each with an On/Off selector; entry 5 is the OK text of a state-21 row
        Frame options = d.frame(69);
        root = screen(options, plain, texts[6], texts[OK], 19, texts[BACK], 1);
        Val[] rows = {row(0, texts[SOUND], 20, plain), row(1, texts[VIBRATION], 21, plain), row(2, texts[TIPS], 22, plain)};
        // The selectors follow at entries 6-8, after their rows have been written inside the list
        // at entry 3.
        options.add(menuList(root, rows), cursor(root), texts[OK]);
        // Each selector names its row as owner. That row is already complete inside the list, so
        // this is a back reference and not a value used inside itself.
        for (Val row : rows) options.add(selector(row, plain, texts[ON], texts[OFF]));

        // customise (frame 74): three pack selectors (78, 79, 80) with their previews (9-11) from the images 12-29;
        // 5 / 6 the OK and back texts, 8 the unlock marker shown for the second selector's options 2-5
        Frame custom = d.frame(74);
        root = screen(custom, plain, texts[7], texts[DONE], 0, texts[BACK], 1);
        rows = new Val[] {row(0, texts[PACKS], 78, plain), row(1, texts[PACKS + 1], 79, plain), row(2, texts[PACKS + 2], 80, plain)};
        Val[] numbers = new Val[6];
        // Option labels "1" to "6".
        for (int i = 0; i < 6; i++) numbers[i] = text(String.valueOf(i + 1));
        // Four 8x8 frames over the 32x8 highlight image.
        Val marker = list(rect(150, 250, 80, 30).in(root), null, null, null, 0, 0, 2, box(rect(0, 0, 80, 30), BAR),
            sprite(rect(4, 4, 72, 22), null, sheet(new short[] {0, 0, 8, 8, 0, 0, 4, 4, 8, 0, 8, 8, 0, 0, 24, 4,
                16, 0, 8, 8, 0, 0, 44, 4, 24, 0, 8, 8, 0, 0, 64, 4}, blank(32, 8, HIGHLIGHT)), 0));
        custom.add(menuList(root, rows), cursor(root), texts[DONE], texts[BACK], filler, marker);
        // Previews at entries 9-11 start without an image.
        for (int i = 0; i < 3; i++) custom.add(picture(rect(20 + 70 * i, 200, 60, 40).in(root), null));
        // Entries 12-29: slot i / 6 and pack i % 6, the same colours packColour gives the rig's
        // pack frames 21-38.
        for (int i = 0; i < 18; i++) custom.add(blank(40, 40, packColour(i / 6, i % 6)));
        // Selectors at entries 30-32, each offering the six numbers.
        for (Val row : rows) custom.add(selector(row, plain, numbers));

        // stats (frame 78): the values 3-7 beside their captions, in the panel 8
        Frame stats = d.frame(78);
        root = screen(stats, plain, texts[8], texts[OK], 1, texts[BACK], 1);
        Val[] values = new Val[5], lines = new Val[10];
        for (int i = 0; i < 5; i++) {
            // Captions and value labels alternate in lines, 40 px per pair.
            lines[2 * i] = label(rect(10, 8 + 40 * i, 200, 16), texts[STATS + i], plain, 0, false);
            lines[2 * i + 1] = values[i] = label(rect(20, 24 + 40 * i, 180, 16), filler, lit, 0, false);
        }
        // Cap 10 equals the number of lines.
        Val sheetPanel = list(rect(10, 40, 220, 250).in(root), null, null, panel(rect(0, 0, 220, 250)), 0, 0, 10, lines);
        // The values go first as entries 3-7, so the panel at entry 8 refers back to them instead
        // of holding a second copy.
        stats.add(values).add(sheetPanel);

        // rewards (frame 76): three icons (dark frame 0, lit frame 1) at children 0, 2 and 4 of the focus' first child;
        // 8 / 9 the OK texts of actions 23 (play on) and 24 (to the stats)
        Frame rewards = d.frame(76);
        root = screen(rewards, plain, texts[9], texts[OK], 6, texts[BACK], 1);
        Val[] icons = new Val[5];
        // Even children are sprites and odd ones empty spacer panels, so the three icons sit at
        // children 0, 2 and 4. Sheet frame 0 reads the dark half at srcX 0 and frame 1 the lit
        // half at srcX 50.
        for (int i = 0; i < 5; i++)
            icons[i] = i % 2 == 1 ? panel(rect(0, 0, 0, 0)) : sprite(rect(0, 0, 50, 50), null, sheet(new short[] {
                0, 0, 50, 50, 0, 0, (short) (10 + 35 * i), 10, 50, 0, 50, 50, 0, 0, (short) (10 + 35 * i), 10},
                image(twoTone(50, 50, 0x303848, PACK_COLOURS[i]))), 0);
        Val shelf = list(rect(0, 0, 200, 70), null, null, null, 0, 0, 5, icons);
        Val rewardLabel = label(rect(10, 90, 200, 60), texts[REWARD_INFO], plain, 0, true);
        // Entries 4-7 are empty texts; 8 and 9 are the Play and Stats texts.
        rewards.add(list(rect(20, 80, 200, 200).in(root), null, null, null, 0, 0, 2, shelf, rewardLabel), filler,
            filler, filler, filler, texts[PLAY], texts[8]);

        // about (frame 71): the text 4 with the version placeholder 5
        Frame about = d.frame(71);
        root = screen(about, plain, texts[11], texts[OK], 1, texts[BACK], 1);
        // Entry 5 is the raw placeholder text "%v".
        about.add(panel(rect(0, 40, 240, 250).in(root)), label(rect(16, 60, 208, 200).in(root), texts[ABOUT], plain, 0, true),
            texts[VERSION]);

        // help (frame 70): a topic per row; the selected topic lays its text out (state 4)
        Frame help = d.frame(70);
        root = screen(help, plain, texts[10], texts[OK], 1, texts[BACK], 1);
        rows = new Val[] {topic(0, texts[10], plain), topic(1, texts[CONTROLS], plain)};
        // Cap 2 for the two topics, with topic 0 selected at load.
        help.add(list2(rect(10, 30, 220, 260).in(root), null, null, panel(rect(0, 0, 220, 260)), 0, 0, 2, 0, 1, 0, rows));
        // Each topic's text list joins its row, which is already written inside the list at entry
        // 3.
        for (int i = 0; i < 2; i++) help.add(list(rect(0, 20, 220, 110).in(rows[i]), null, null, null, 0, 0, 1,
            label(rect(4, 0, 212, 110), texts[HELP + i], plain, 0, true)));

        // info page before a run (frame 75) and the static More Games page (frame 77)
        page(d.frame(75), plain, texts[10], texts[HELP + 2], 83);
        page(d.frame(77), plain, texts[12], texts[MORE], 1);

        // the timed text before the game ends (frame 53): 3 the viewport, 4 the text
        Frame bye = d.frame(53);
        // Frame 53 has no slot 1, so the heading and softkey texts come from frame 51's copies of
        // slot 0: quit title, OK and back.
        root = screen(bye, plain, Data.ext(51, 0), Data.ext(51, 1), 1, Data.ext(51, 2), 1);
        Val view = panel(rect(20, 60, 200, 60).in(root));
        // The goodbye label joins the viewport panel written just before it at entry 3.
        bye.add(view, label(rect(0, 0, 200, 19).in(view), Data.ext(51, 3), plain, 0, true));

        // pause menu (frame 72): resume, the goal list (item 1, removed when no goal runs), options, help, quit to
        // the main menu; the list's first widget is its viewport, the second the line below it
        Frame pause = d.frame(72);
        root = screen(pause, plain, texts[PAUSED], texts[OK], 19, texts[PAUSED + 1], 1);
        // Text index and command per item; item 1 is the goals entry.
        int[][] choices = {{PAUSED + 1, 1}, {PAUSED + 2, 23}, {6, 7}, {10, 8}, {MAIN_MENU, 17}};
        items = new Val[choices.length];
        for (int i = 0; i < items.length; i++) items[i] = item(i, texts[choices[i][0]], choices[i][1], plain);
        Val pauseList = menuList(root, items);
        // The footer label joins the pause list, which is entry 3 and therefore already written.
        pause.add(pauseList, cursor(root), label(rect(0, 0, 200, 19).in(pauseList), texts[PAUSED + 3], plain, 0, false));

        // run() adds its frames first, because build() reads every frame's contents at write time.
        run(d);
        d.write(dir);
        System.out.println("wrote " + dir.resolve("d0"));
    }

    static final int[] PACK_COLOURS = {0xe04030, 0x30a040, 0x3060e0, 0xe0c020, 0xa040c0, 0x20c0c0};

    /** An option row (state 5): its caption; the selector that joins it is written after the list. */
    static Val row(int index, Val text, int code, Val font) {
        // Rows sit 40 px apart in 38 px boxes.
        return holder(rect(0, index * 40, 200, 38), label(rect(10, 2, 180, 16), text, font, 0, false), code, 5, 0, 0, 0);
    }

    /** The choices of a row, one shown at a time between its arrows, moved with left and right. */
    static Val selector(Val row, Val font, Val... choices) {
        // Choices lie side by side 100 px apart in a 100 px wide viewport, so one shows at a time.
        Val[] items = new Val[choices.length];
        for (int i = 0; i < items.length; i++)
            items[i] = holder(rect(i * 100, 0, 100, 18), label(rect(30, 1, 60, 16), choices[i], font, 0, false), 0, 0, 0, 0, 0);
        // The two arrows are the list's prev and next widgets, at x 0 and 88 inside the row's
        // selector.
        return list2(rect(60, 18, 100, 18).in(row), arrow(0, "<", font), arrow(88, ">", font),
            panel(rect(0, 0, 100, 18)), 0, 0, items.length, 0, 2, 0, items);
    }

    static Val arrow(int x, String text, Val font) {
        return holder(rect(x, 0, 12, 18), label(rect(2, 1, 10, 16), text(text), font, 0, false), 0, 0, 0, 0, 0);
    }

    /** A help topic (state 4): its title; its text is the list that joins it. */
    static Val topic(int index, Val text, Val font) {
        // Topics are 130 px apart; the 128 px box leaves room for the 110 px text list that joins
        // it at y 20.
        return holder(rect(0, index * 130, 220, 128), label(rect(4, 2, 212, 16), text, font, 0, false), 0, 4, 0, 0, 0);
    }

    /** A page of text with OK and back. */
    static void page(Frame f, Val font, Val heading, Val body, int okCode) {
        Val root = screen(f, font, heading, texts[OK], okCode, texts[BACK], 1);
        f.add(label(rect(16, 50, 208, 230).in(root), body, font, 0, true));
    }

    /** Two frames side by side: dark, then lit. */
    static BufferedImage twoTone(int w, int h, int dark, int lit) {
        // Twice as wide: x < w is the dark frame and the rest the lit one, matching sheet frames
        // at srcX 0 and srcX w.
        BufferedImage b = new BufferedImage(2 * w, h, BufferedImage.TYPE_INT_ARGB);
        // Alpha is forced to 0xFF so both halves become opaque palette entries.
        for (int y = 0; y < h; y++) for (int x = 0; x < 2 * w; x++) b.setRGB(x, y, 0xFF000000 | (x < w ? dark : lit));
        return b;
    }

    /** A mono 8-bit 8 kHz WAV clip of silence, samples long. */
    static byte[] silence(int samples) {
        // A 44-byte RIFF/WAVE header, then one byte per sample.
        ByteBuffer b = ByteBuffer.allocate(44 + samples).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after its own 8 bytes: 36 header bytes plus the samples.
        // The fmt chunk is PCM, 1 channel, 8000 Hz, 8000 bytes/s, block align 1 and 8 bits.
        b.put("RIFF".getBytes()).putInt(36 + samples).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
         .putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
         .put("data".getBytes()).putInt(samples);
        // 8-bit WAV samples are unsigned, so 0x80 is the zero level; 800 samples last 0.1 s.
        for (int i = 0; i < samples; i++) b.put((byte) 0x80);
        return b.array();
    }

    /** Entries 0-2 of a menu frame: the root (background, title bar, softkey bar, heading) and the two softkeys. */
    static Val screen(Frame f, Val font, Val heading, Val ok, int okCode, Val back, int backCode) {
        // Cap 4 for the background, title bar, softkey bar and heading.
        Val root = list(rect(0, 0, 240, 320), null, null, null, 0, 0, 4, box(rect(0, 0, 240, 320), DARK),
            box(rect(0, 0, 240, 24), BAR), box(rect(0, 298, 240, 22), BAR), label(rect(8, 5, 224, 16), heading, font, 0, false));
        // The root goes first, so each softkey's owner is a back reference to entry 0 and entries
        // 0-2 keep a fixed order.
        f.add(root, softkey(root, 0, ok, okCode, font), softkey(root, 140, back, backCode, font));
        return root;
    }

    static Val softkey(Val root, int x, Val text, int code, Val font) {
        return holder(rect(x, 300, 100, 18).in(root), label(rect(4, 2, 92, 16), text, font, 0, false), code, 3, 0, 0, 0);
    }

    /** A vertical list of items (entry 3) with its viewport. */
    static Val menuList(Val root, Val... items) {
        // The cap equals the item count, with item 0 selected at load.
        return list2(rect(20, 40, 200, 250).in(root), null, null, panel(rect(0, 0, 200, 250)), 0, 0, items.length, 0, 1, 0, items);
    }

    static Val item(int index, Val text, int code, Val font) {
        // Items sit 22 px apart in 20 px boxes.
        return holder(rect(0, index * 22, 200, 20), label(rect(10, 2, 180, 16), text, font, 0, false), code, 3, 0, 0, 0);
    }

    /** Entry 4: the cursor the locked menus move to the highlighted item. */
    static Val cursor(Val root) {
        return box(rect(20, 44, 6, 12).in(root), HIGHLIGHT);
    }

    /** The rig's parts (frame 45, entries 2-7) standing on the board, as the customisation made them. */
    static Val skater() {
        Val[] parts = new Val[6];
        // Part i takes rig export 2 + i, which frame 50 reaches because slot 45 is among its
        // dependencies.
        for (int i = 0; i < 6; i++)
            parts[i] = picture(rect(RIG_PARTS[i][0], RIG_PARTS[i][1], RIG_PARTS[i][2], RIG_PARTS[i][3]), Data.ext(45, 2 + i));
        // The 24x48 box matches the rig's root panel and sprite size.
        return list(rect(108, 180, 24, 48), null, null, null, 0, 0, 6, parts);
    }

    static void splash(Frame f, Val font, Val smallFont, String big, String small) {
        Val name = label(rect(16, 130, 208, 28), text(big), font, 0, false);
        // The name is both the second child and export 3, a back reference; entries 1 and 2 stay
        // null.
        f.add(list(rect(0, 0, 240, 320), null, null, null, 0, 0, 3, box(rect(0, 0, 240, 320), DARK), name,
            label(rect(16, 170, 208, 18), text(small), smallFont, 0, false)), null, null, name);
    }

    // ------------------------------------------------------------------------------------------ the run

    // The run (RunScreen, action 0): HUD and overlays (frame 54), goals (20), rig (45), tiles (47/48), levels
    // (level + 7 geometry, level + 56 scene) and the game texts of frame 1 (0..162).
    static final int LEVELS = 11, RIDER = 0xe03030, BOARD = 0x30e030, SHADOW = 0x202020, RAIL = 0xc0c0c0,
        GROUND = 0x806040, GAP = 0x101010, GROUND_TOP = 0x40a040;
    // per language (en, es, fr, it, de): lanes, goal verbs, tracks, level, praise, tricks, misc
    static final String[][] WORDS = {
        {"Easy", "Medium", "Hard", "Pro", "Score %d points", "Land %d tricks", "Grind the rail", "Reach the end",
         "Score %d points in one run.", "Land %d tricks in one run.", "Jump onto the rail and grind it.",
         "Ride to the end of the level.", "Chain tricks for a multiplier.", "Left or right in the air does a trick.",
         "Land on the rail with 5 to grind.", "Keep riding, jump the gaps.", "Track", "Ride the %s track.",
         "Clear every goal of the track.", "New skater item", "Level", "You bailed!", "Nice!", "Great!", "Super!",
         "Awesome!", "Insane!", "Godlike!", " combo x", "Park", "Street", "Pool", "Ramp", "Rooftops", "Mega"},
        {"F\u00e1cil", "Medio", "Dif\u00edcil", "Pro", "Consigue %d puntos", "Haz %d trucos", "Desliza en la barra",
         "Llega al final", "Consigue %d puntos en una ronda.", "Haz %d trucos en una ronda.",
         "Salta a la barra y desl\u00edzate.", "Llega al final del nivel.", "Encadena trucos para multiplicar.",
         "Izquierda o derecha en el aire hace un truco.", "Cae en la barra con 5.", "Sigue y salta los huecos.",
         "Pista", "Recorre la pista %s.", "Completa todos los objetivos.", "Nuevo objeto", "Nivel", "\u00a1Ca\u00edste!",
         "\u00a1Bien!", "\u00a1Genial!", "\u00a1S\u00faper!", "\u00a1Incre\u00edble!", "\u00a1Loco!", "\u00a1Divino!",
         " combo x", "Parque", "Calle", "Piscina", "Rampa", "Tejados", "Mega"},
        {"Facile", "Moyen", "Difficile", "Pro", "Marquez %d points", "R\u00e9ussissez %d figures", "Glissez sur la barre",
         "Allez au bout", "Marquez %d points en une fois.", "R\u00e9ussissez %d figures d'affil\u00e9e.",
         "Sautez sur la barre et glissez.", "Allez au bout du niveau.", "Encha\u00eenez les figures.",
         "Gauche ou droite en l'air fait une figure.", "Atterrissez sur la barre avec 5.", "Sautez les trous.",
         "Piste", "Roulez sur la piste %s.", "R\u00e9ussissez tous les objectifs.", "Nouvel objet", "Niveau",
         "Chute !", "Bien !", "Super !", "G\u00e9nial !", "\u00c9norme !", "Fou !", "Divin !", " combo x", "Parc", "Rue",
         "Piscine", "Rampe", "Toits", "M\u00e9ga"},
        {"Facile", "Medio", "Difficile", "Pro", "Fai %d punti", "Fai %d trick", "Grinda la barra", "Arriva alla fine",
         "Fai %d punti in un giro.", "Fai %d trick in un giro.", "Salta sulla barra e grinda.",
         "Arriva alla fine del livello.", "Concatena i trick.", "Sinistra o destra in aria fa un trick.",
         "Atterra sulla barra con 5.", "Continua e salta i buchi.", "Pista", "Percorri la pista %s.",
         "Completa tutti gli obiettivi.", "Nuovo oggetto", "Livello", "Caduto!", "Bene!", "Grande!", "Super!",
         "Fantastico!", "Pazzesco!", "Divino!", " combo x", "Parco", "Strada", "Piscina", "Rampa", "Tetti", "Mega"},
        {"Leicht", "Mittel", "Schwer", "Profi", "Hol %d Punkte", "Steh %d Tricks", "Grinde das Gel\u00e4nder",
         "Erreiche das Ziel", "Hol %d Punkte in einer Fahrt.", "Steh %d Tricks in einer Fahrt.",
         "Spring aufs Gel\u00e4nder und grinde.", "Fahr bis ans Ende des Levels.", "Verkette Tricks.",
         "Links oder rechts in der Luft macht einen Trick.", "Lande mit 5 auf dem Gel\u00e4nder.",
         "Fahr weiter, spring \u00fcber L\u00fccken.", "Strecke", "Fahr die Strecke %s.", "Schaffe alle Ziele.",
         "Neues Teil", "Level", "Gest\u00fcrzt!", "Gut!", "Stark!", "Super!", "Klasse!", "Irre!", "G\u00f6ttlich!",
         " Combo x", "Park", "Stra\u00dfe", "Pool", "Rampe", "D\u00e4cher", "Mega"}};
    static final String[] TRICKS = {"Ollie", "Manual", "50-50", "Kickflip", "Boardslide", "Nosegrind", "Nose Manual",
        "Crooked", "Heelflip", "Special", "Shove-it", "Hop", "Pop"};
    /**
     * Points targets per track, used in the goal texts and in the points goals.
     */
    static final int[] POINTS = {20, 40, 60, 80, 100, 150};

    /** The 163 game texts of frame 1 for language l (WORDS order). */
    static void gameTexts(Frame pack, int l, Val filler) {
        String[] w = WORDS[l];
        // All 163 slots start as the shared empty text. Only its first use is written in full, so
        // the unused slots 0-11, 16, 41, 66, 91, 98, 105, 112, 119 and 145-155 cost a back
        // reference each.
        Val[] t = new Val[FIRST_TEXT];
        Arrays.fill(t, filler);
        // Slots 12-15 hold the four difficulty names, read by run() as Data.ext(1, 12 + i).
        for (int i = 0; i < 4; i++) t[12 + i] = text(w[i]);
        for (int tr = 0; tr < 6; tr++) {
            for (int g = 0; g < 4; g++) {
                // n = 4 * track + goal, 0-23. For example, track 2, goal 0 gives n = 8 and t[25] =
                // "Score 60 points".
                int n = tr * 4 + g;
                // Goal 0 fills in the points and the others 3 + track; formats without %d ignore
                // the argument.
                t[17 + n] = text(String.format(w[4 + g], g == 0 ? POINTS[tr] : 3 + tr));
                t[42 + n] = text(String.format(w[8 + g], g == 0 ? POINTS[tr] : 3 + tr));
                t[67 + n] = text(w[12 + g]);
            }
            String name = w[29 + tr];
            // Slots 92-97 hold the track names, read as Data.ext(1, 92 + i) by the track list.
            t[92 + tr] = text(name);
            t[99 + tr] = text(String.format(w[17], name));
            t[106 + tr] = text(w[18]);
            t[113 + tr] = text(w[19]);
        }
        // Slots 120-130 hold "Level 1" to "Level 11".
        for (int i = 0; i < LEVELS; i++) t[120 + i] = text(w[20] + " " + (i + 1));
        // Trick names are the same in every language.
        for (int i = 0; i < 13; i++) t[131 + i] = text(TRICKS[i]);
        t[144] = text(w[21]);
        // Slots 156-162 hold the praise words and the combo text, WORDS[22..28].
        for (int i = 0; i < 7; i++) t[156 + i] = text(w[22 + i]);
        pack.add(t);
    }

    /**
     * One row of equal frames: frame i reads srcX i * w, and offsets and the last two fields stay
     * 0. For example, 4 frames of 10 px give srcX 0, 10, 20 and 30.
     */
    static Val sheetOf(Val image, int w, int h, int frames) {
        short[] c = new short[8 * frames];
        for (int i = 0; i < frames; i++) { c[8 * i] = (short) (i * w); c[8 * i + 2] = (short) w; c[8 * i + 3] = (short) h; }
        return sheet(c, image);
    }

    static void run(Data d) {
        // Fonts by reference to frame 3's exports 0 and 1; frame 54 depends on slot 3.
        Val font = Data.ext(3, 0), lit = Data.ext(3, 1);
        // A new empty text, distinct from main's. It is not a slot-1 export, so frame 54 writes it
        // once itself and then refers back to it.
        Val filler = text("");
        // frame 54: HUD over the scene, overlays (performAction, setupSlot, setupMenu), popups (configureView)
        Frame hud = d.frame(54);
        Val root = list(rect(0, 0, 240, 320), null, null, null, 0, 0, 1, box(rect(0, 299, 240, 21), BAR));
        Val ok = softkey(root, 0, texts[RUN], 0, font), back = softkey(root, 140, texts[RUN + 1], 5, font);
        Val scene = panel(rect(0, 0, 240, 299));
        // Entry numbers are fixed positions; gaps are filled with the empty text at the end.
        Val[] e = new Val[85];
        e[0] = root; e[1] = ok; e[2] = back; e[3] = scene;
        e[4] = label(rect(4, 22, 232, 16).in(root), filler, font, 0, false);
        // overlay: root 11 (dark page), footer 12 under the header 6, title 17, detail 18, lane labels 42-45
        Val page = list(rect(0, 0, 240, 299), null, null, null, 0, 0, 1, box(rect(0, 0, 240, 299), DARK));
        e[11] = page;
        // Entry 6 comes before entry 11 and names page as owner, so page is written in full inside
        // entry 6's header and entry 11 becomes a back reference.
        e[6] = panel(rect(0, 0, 240, 40).in(page));
        e[12] = panel(rect(0, 0, 240, 40));
        e[17] = label(rect(8, 6, 224, 16).in(page), filler, lit, 0, false);
        e[18] = label(rect(8, 24, 224, 16).in(page), filler, font, 0, false);
        // Entries 42-45 are the four difficulty names (slot 1 exports 12-15), all at the same
        // spot.
        for (int i = 0; i < 4; i++) e[42 + i] = label(rect(160, 6, 72, 16).in(page), Data.ext(1, 12 + i), font, 0, false);
        // text page of setupSlot (13): a list with one item, the text 19
        e[19] = label(rect(0, 0, 220, 200), filler, font, 0, true);
        // Entry 13 comes before 19, so the label is written in full inside the holder and entry 19
        // refers back to it.
        e[13] = list2(rect(10, 50, 220, 240), null, null, panel(rect(0, 0, 220, 240)), 0, 0, 1, 0, 1, 0, holder(rect(0, 0, 220, 200), e[19], 0, 3, 0, 0, 0));
        // goal list (14): content list with 4 goals and the track list item; labels 25-28, marks 29-32
        BufferedImage markCells = new BufferedImage(40, 10, BufferedImage.TYPE_INT_ARGB);
        int[] markColours = {0xffffff, 0x40e040, 0x808080, 0x40e040};    // frames: focused, focused and done, open, done
        // 10 px columns: column x / 10 picks the colour, giving the four 10x10 sheet frames.
        for (int x = 0; x < 40; x++) for (int y = 0; y < 10; y++) markCells.setRGB(x, y, 0xFF000000 | markColours[x / 10]);
        Val marks = image(markCells);
        Val markSheet = sheetOf(marks, 10, 10, 4);
        Val[] goals = new Val[5];
        for (int i = 0; i < 5; i++) {
            // The fifth row is the track list item ("Tracks"), with 73 in place of the goals' 61.
            Val name = label(rect(16, 2, 180, 16), i < 4 ? filler : texts[RUN + 2], font, 0, false);
            // Only the four goal names are exported, at entries 25-28.
            if (i < 4) e[25 + i] = name;
            goals[i] = holder(rect(0, i * 24, 220, 22), name, i < 4 ? 61 : 73, 3, 0, 0, 0);
        }
        Val goalContent = list2(rect(0, 0, 220, 120), null, null, panel(rect(0, 0, 220, 120)), 0, 0, 5, 0, 1, 0, goals);
        e[14] = list(rect(10, 50, 220, 200), null, null, null, 0, 0, 1, goalContent);
        // The marks join goal rows that are already written inside entry 14.
        for (int i = 0; i < 4; i++) e[29 + i] = sprite(rect(2, 6, 10, 10).in(goals[i]), marks, markSheet, 0);
        // track list (15): 6 tracks
        Val[] tracks = new Val[6];
        // Track names come from slot 1 exports 92-97 by reference.
        for (int i = 0; i < 6; i++)
            tracks[i] = holder(rect(0, i * 24, 220, 22), label(rect(16, 2, 200, 16), Data.ext(1, 92 + i), font, 0, false), 74, 3, 0, 0, 0);
        e[15] = list(rect(10, 50, 220, 200), null, null, null, 0, 0, 1,
            list2(rect(0, 0, 220, 150), null, null, panel(rect(0, 0, 220, 150)), 0, 0, 6, 0, 1, 0, tracks));
        // question page of setupMenu (16): message 22, items 23/24
        e[23] = holder(rect(0, 60, 220, 22), label(rect(16, 2, 200, 16), texts[RUN + 3], font, 0, false), 65, 3, 0, 0, 0);
        e[24] = holder(rect(0, 84, 220, 22), label(rect(16, 2, 200, 16), texts[PAUSED + 2], font, 0, false), 58, 3, 0, 0, 0);
        // Entry 16 comes before 23 and 24, so both items are written in full inside it and those
        // entries are back references.
        e[16] = list2(rect(10, 50, 220, 200), null, null, panel(rect(0, 0, 220, 200)), 0, 0, 2, 0, 1, 0, e[23], e[24]);
        // Joins e[16], which is written earlier at entry 16.
        e[22] = label(rect(0, 0, 220, 50).in(e[16]), filler, font, 0, true);
        e[20] = box(rect(0, 0, 4, 20), HIGHLIGHT);
        e[21] = box(rect(0, 0, 4, 20), HIGHLIGHT);
        // Entries 33-41 in order; 38 and 39 stay empty.
        Val[] words = {texts[PAUSED + 2], texts[RUN + 4], texts[BACK], texts[RUN + 5], texts[RUN + 6], filler, filler,
            texts[RUN + 5], texts[RUN + 2]};
        for (int i = 0; i < 9; i++) e[33 + i] = words[i];
        e[7] = texts[RUN];
        // Entries 8-10 are "Get up", "Jump" and "Grind" (RUN + 7 to RUN + 9).
        e[8] = texts[RUN + 7]; e[9] = texts[RUN + 8]; e[10] = texts[RUN + 9];
        // HUD: boost meter (46-48, 49-52, 56), messages 53/54, popups 73/74/78/79/83/84, prompts 81/82
        e[46] = timeline(0, 500, 65536); e[47] = timeline(0, 1000, 65536); e[48] = timeline(0, 1000, 65536);
        e[49] = list(rect(200, 40, 36, 16).in(root), null, null, null, 0, 0, 1, label(rect(0, 0, 36, 16), text("*"), lit, 0, false));
        e[50] = list(rect(170, 40, 66, 16).in(root), null, null, null, 0, 0, 1, label(rect(0, 0, 66, 16), texts[RUN + 10], lit, 0, false));
        e[51] = timeline(0, 250, 65536); e[52] = timeline(0, 2000, 65536);
        e[53] = label(rect(4, 60, 232, 16).in(root), filler, lit, 0, false);
        e[54] = label(rect(200, 4, 36, 16).in(root), filler, font, 0, false);
        e[55] = text(" x ");
        e[56] = list(rect(20, 4, 0, 8).in(root), null, null, null, 0, 0, 1, box(rect(0, 0, 200, 8), HIGHLIGHT));
        e[61] = text(" "); e[62] = text(" "); e[63] = text("/"); e[64] = text(" ");
        e[65] = ints(2, 4, 6, 8, 12, 16);
        Val done = label(rect(0, 120, 240, 20), texts[RUN + 11], lit, 0, false);
        // A full-scene overlay with the "Finish!" text.
        e[73] = list(rect(0, 0, 240, 299).in(root), null, null, null, 0, 0, 1, done);
        e[74] = list(rect(0, 40, 240, 40).in(root), null, null, null, 0, 0, 2,
            list(rect(0, 0, 240, 20), null, null, null, 0, 0, 2, box(rect(0, 0, 240, 20), BAR), label(rect(4, 2, 232, 16), filler, font, 0, false)),
            list(rect(0, 20, 240, 20), null, null, null, 0, 0, 2, box(rect(0, 0, 240, 20), BAR), label(rect(4, 2, 232, 16), filler, lit, 0, false)));
        e[78] = timeline(0, 2100, 65536); e[79] = timeline(0, 2100, 65536);
        e[80] = texts[RUN + 12];
        // Both prompts share one image and a one-frame sheet; their second uses are back
        // references.
        Val prompt = blank(16, 16, HIGHLIGHT);
        Val promptSheet = sheetOf(prompt, 16, 16, 1);
        e[81] = sprite(rect(0, 0, 16, 16).in(root), prompt, promptSheet, 0);
        e[82] = sprite(rect(0, 0, 16, 16).in(root), prompt, promptSheet, 0);
        e[84] = label(rect(4, 2, 232, 16), filler, lit, 0, false);
        // e[84] is written inside entry 83's child, so entry 84 is a back reference.
        e[83] = list(rect(0, 240, 240, 20).in(root), null, null, null, 0, 0, 1,
            list(rect(0, 0, 240, 20), null, null, null, 0, 0, 2, box(rect(0, 0, 240, 20), BAR), e[84]));
        // The unset entries 5, 57-60, 66-72 and 75-77 export the empty text, so every index from 0
        // to 84 exists.
        for (int i = 0; i < e.length; i++) hud.add(e[i] != null ? e[i] : filler);
            rig(d);
        // levels() must run before goals(), because the end-of-level goals read ENDS, which
        // levels() fills.
        levels(d);
        goals(d);
    }

    /** Frame 45: the rig: root node, animator, 6 part images, shadow, 6 part sprites (1 frame each, placed by the
     *  frame offsets), 27 animation tables. */
    // rig parts: x, y, width, height, colour (board, head, torso, arm, legs)
    static final int[][] RIG_PARTS = {{0, 44, 24, 4, BOARD}, {8, 0, 8, 8, 0xf0c090}, {7, 8, 10, 16, RIDER},
        {4, 10, 4, 12, 0xc02020}, {7, 24, 4, 20, 0x2040c0}, {13, 24, 4, 20, 0x2050e0}};
    // the parts each customisation slot (frames 42, 43, 44) colours: torso and arm, board, legs
    static final int[][] PACK_PARTS = {{2, 3}, {0}, {4, 5}};

    static int packColour(int slot, int pack) {
        // Each slot shifts the colours by 2; slot 1, pack 5 gives (5 + 2) % 6 = 1, 0x30a040.
        return PACK_COLOURS[(pack + 2 * slot) % 6];
    }

    static void rig(Data d) {
        Frame rig = d.frame(45);
        int[][] parts = RIG_PARTS;
        Val[] images = new Val[6], sprites = new Val[6];
        // the customisation packs: each of the 42, 43 and 44 takes its parts from the pack chosen for it
        for (int s = 0; s < 3; s++) {
            // Pack frames 21-26, 27-32 and 33-38 get one blank per coloured part: two images for
            // slots 0 and 2, one for slot 1.
            for (int pack = 0; pack < 6; pack++)
                for (int part : PACK_PARTS[s]) d.frame(21 + 6 * s + pack).add(blank(parts[part][2], parts[part][3], packColour(s, pack)));
            for (int k = 0; k < PACK_PARTS[s].length; k++) {
                // Frames 42-44 re-export option 0 of their slot (21, 27, 33). All pack frames of a
                // slot must export the same number of images, which build() checks.
                d.frame(42 + s).add(Data.ext(21 + 6 * s, k));
                // Frame 45 reads them by reference through its dependencies 42-44.
                images[PACK_PARTS[s][k]] = Data.ext(42 + s, k);
            }
        }
        for (int i = 0; i < 6; i++) {
            int[] p = parts[i];
            // The head (part 1) belongs to no pack and keeps its fixed colour.
            if (images[i] == null) images[i] = blank(p[2], p[3], p[4]);
            // One frame over the whole image, offset by the part's x and y inside the 24x48 box.
            Val sheet = sheet(new short[] {0, 0, (short) p[2], (short) p[3], (short) p[0], (short) p[1], 0, 0}, images[i]);
            sprites[i] = sprite(rect(0, 0, 24, 48), images[i], sheet, 0);
        }
        // Entry order: 0 root panel, 1 timeline, 2-7 images, 8 shadow, 9-14 sprites, 15-41 tables.
        // skater() relies on entries 2-7 being the images.
        rig.add(panel(rect(0, 0, 24, 48)), timeline(0, 1000, 65536));
        rig.add(images);
        rig.add(picture(rect(0, 0, 24, 4), blank(24, 4, SHADOW)));
        rig.add(sprites);
        // Tables 0-26, each a single value equal to its index.
        for (int i = 0; i < 27; i++) rig.add(shorts((short) i));
    }

    // tiles: 0 ground top, 1 rail, 2 gap (47: levels 0-1, 48: the others)
    static final int[][] TILES = {{GROUND_TOP, RAIL, GAP}, {0x909090, 0xe0e0e0, GAP}};

    /** Segment shapes: F flat, U up slope, D down slope, R rail, E raised ledge (explicit length and rise), G gap,
     *  B block (fixed size), S steep rail up; a number after a letter is its length in tenths of a unit. */
    static final String[] SHAPES = {"F60 R30 F30 G10 F40 U30 F30 D30 F40 E30 F30 B F60",
                                    "F60 R30 F40 U20 D20 G15 F30 S20 F60 R40 F40",
                                    "F60 R30 F20 G10 F40 E40 F20 U30 D30 F80"};

    static final int[] ENDS = new int[LEVELS];

    static void levels(Data d) {
        // Frames 47 and 48 export the ground top, rail and gap tiles, 8x4 each; export 0 is used
        // below.
        for (int t = 0; t < 2; t++) {
            Frame tiles = d.frame(47 + t);
            for (int c : TILES[t]) tiles.add(blank(8, 4, c));
        }
        for (int level = 0; level < LEVELS; level++) {
            // The track data begins with the row count.
            int baseY = 200, rows = 2, right = 0;
            List<Integer> track = new ArrayList<>(List.of(rows));
            List<Val> back = new ArrayList<>(), cells = new ArrayList<>();
            // The groups begin with rows + 1 and 1 (the sky box), then one cell count per row.
            List<Integer> groups = new ArrayList<>(List.of(rows + 1, 1));
            // The sky shifts by 0x0c0400 per level. Level 10 gives 0x1e3c78 + 0x782800 = 0x966478,
            // with no carry between channels.
            int sky = 0x1e3c78 + level * 0x0c0400;
            back.add(box(rect(-240, -400, 32000, 1000), sky));
            // Levels 0-1 use tiles 47 and the rest 48. The scene frames 56-57 depend on 47 and
            // 58-66 on 48, so the tile image becomes a dependency reference.
            Frame tiles = d.frame(level < 2 ? 47 : 48);
            for (int row = 0; row < rows; row++) {
                // Each row takes the next shape, so consecutive levels and rows cycle through the
                // three.
                String[] shape = SHAPES[(level + row) % SHAPES.length].split(" ");
                List<Integer> segs = new ArrayList<>();
                // x and y count 65536 per unit, and a tenth is 6554.
                int placed = 0, moves = 0, y = 744, x = 0;
                // The top line is at 212 px for row 0 and 256 px for row 1.
                int rowCells = 0, top = baseY + 44 * row + 12;
                for (String s : shape) {
                    // Tenths times 6554, plus 3277 (half a tenth) per level. F60 on level 0 is
                    // 393240, about 6 units; a bare letter has length 0.
                    int len = s.length() > 1 ? Integer.parseInt(s.substring(1)) * 6554 + level * 3277 : 0;
                    int flags, rise = 0;
                    switch (s.charAt(0)) {
                        case 'F': flags = 0x2; break;
                        // The rise is about 0.364 of the length; U30 on level 0 gives 196620 *
                        // 23844 >> 16 = 71536.
                        case 'U': flags = 0x8; rise = (int) ((long) len * 23844 >> 16); break;
                        case 'D': flags = 0x4; rise = (int) ((long) len * 23844 >> 16); break;
                        case 'R': flags = 0x40; break;
                        case 'E': flags = 0x40; rise = 13107; break;
                        case 'G': flags = 0x1000; break;
                        // A steeper rise, about 0.577 of the length.
                        case 'S': flags = 0x100; rise = (int) ((long) len * 37838 >> 16); break;
                        // Any other letter (B) is a block of fixed length and rise, and its length
                        // is not written.
                        default: flags = 0x200; len = 17873; rise = 26810; break;
                    }
                    // A down slope is preceded by a step record of -rise, and y drops before the
                    // slope is drawn.
                    if (flags == 0x4) { segs.add(0x400); segs.add(-rise); moves++; y -= rise; }
                    segs.add(flags);
                    // Flag 0x40 (R and E) carries length and rise, 0x200 carries neither, and the
                    // rest carry only the length.
                    if (flags == 0x40) { segs.add(len); segs.add(rise); }
                    else if (flags != 0x200) segs.add(len);
                    placed++;
                    // drawing: ground below the surface, a top strip (tile image), rails and gaps in their colours
                    int px = x * 44 >> 16, w = Math.max(1, len * 44 >> 16);
                    // Screen y grows downward, so a greater height gives a smaller y: top -
                    // (height * 44 >> 16).
                    int low = top - ((y + (flags == 0x4 ? rise : 0)) * 44 >> 16), high = top - ((y + rise) * 44 >> 16);
                    int surface = flags == 0x8 || flags == 0x100 ? high : flags == 0x4 ? top - (y * 44 >> 16) : high;
                    // A gap is one dark box reaching 300 px down.
                    if (flags == 0x1000) {
                        cells.add(box(rect(px, low, w, 300), GAP)); rowCells++;
                    } else {
                        // Slopes are drawn as 4 stairs, other segments as one step.
                        int steps = flags == 0x8 || flags == 0x4 || flags == 0x100 ? 4 : 1;
                        for (int k = 0; k < steps; k++) {
                            // f counts up from 1 on up slopes and down from steps on down slopes,
                            // so down stairs fall from left to right.
                            int f = flags == 0x4 ? steps - k : k + 1, sy = steps == 1 ? surface : low + (surface - low) * f / steps;
                            if (flags == 0x4) sy = top - ((y + rise * f / steps) * 44 >> 16);
                            cells.add(box(rect(px + w * k / steps, sy, w / steps + 1, 300), GROUND));
                            // Tile strips are whole 8 px tiles, the smallest multiple of 8 above
                            // the step width: 66 gives 72.
                            cells.add(picture(rect(px + w * k / steps, sy, 8 * ((w / steps + 8) / 8), 4), tiles.exports.get(0)));
                            // Each step adds two cells, counted for this row's group.
                            rowCells += 2;
                        }
                        // Flags 0x40, 0x80 and 0x100 also get a 3 px rail strip on the surface.
                        if ((flags & 0x1c0) != 0) { cells.add(box(rect(px, surface - 3, w, 3), RAIL)); rowCells++; }
                        if (flags == 0x200) { cells.add(box(rect(px, high, w, 300), 0x604020)); rowCells++; }
                    }
                    x += len;
                    // Up slopes record their step after the segment and raise y.
                    if (flags == 0x8 || flags == 0x100) { segs.add(0x400); segs.add(rise); moves++; y += rise; }
                    // rails end over a step down, so the rider drops off them
                    if (flags == 0x100 || s.charAt(0) == 'R') { segs.add(0x400); segs.add(-13107); moves++; y -= 13107; }
                }
                // The end goal sits 2 units before the end of row 0.
                if (row == 0) ENDS[level] = x - 2 * 65536;
                right = Math.max(right, x);
                // Per row: segment count, step count, 0, then the segment words.
                track.add(placed); track.add(moves); track.add(0);
                track.addAll(segs);
                groups.add(rowCells);
            }
            track.add(0); track.add(65536 - 18350);
            Frame geometry = d.frame(level + 7);
            // Export 0 is the base y, 1 the track words and 2 the cell counts per group.
            geometry.add(integer(baseY), ints(track.stream().mapToInt(Integer::intValue).toArray()),
                         ints(groups.stream().mapToInt(Integer::intValue).toArray()));
            back.addAll(cells);
            // The scene width in pixels, taken from the longest row.
            int width = (int) ((long) right * 44 >> 16);
            // The cap equals the number of cells, so every cell is a child.
            d.frame(level + 56).add(list(rect(0, -200, width, 600), null, null, null, 0, 0, back.size(), back.toArray(new Val[0])),
                                   timeline(0, 1000, 65536));
        }
    }

    /** Frame 20: 24 goals (4 a track: points, tricks, a grind, the end of the level), track kinds (after clearing: 1 rewards, 2 a new item), difficulties. */
    static void goals(Data d) {
        List<Integer> g = new ArrayList<>();
        for (int t = 0; t < 6; t++) {
            for (int k = 0; k < 4; k++) {
                // Goals 0-1 of track t are on level 2t and goals 2-3 on 2t + 1, capped at 10;
                // track 5 uses level 10 for all four.
                int level = Math.min(10, 2 * t + k / 2);
                // Common head: 1, level, 0, and 1 only for the tricks goal.
                g.addAll(List.of(1, level, 0, k == 1 ? 1 : 0));
                switch (k) {
                    case 0: g.addAll(List.of(3, POINTS[t])); break;
                    // The trick count is 3 + track, as in the goal texts.
                    case 1: g.addAll(List.of(23, 0, 3 + t)); break;
                    case 2: g.add(9); break;
                    // ENDS must already be filled, so levels() has to have run.
                    default: g.addAll(List.of(7, 0, -1, ENDS[level], -131072, 65536, 655360, 0)); break;
                }
                // 0 closes each goal.
                g.add(0);
            }
        }
        // Export 1 holds the track kinds, alternating 1 and 2; export 2 the difficulties 0-3.
        d.frame(20).add(ints(g.stream().mapToInt(Integer::intValue).toArray()), ints(1, 2, 1, 2, 1, 2), ints(0, 1, 1, 2, 2, 3));
    }

    // ------------------------------------------------------------------------------------------ bytes

    /** Big-endian byte sink with the game's variable-length encodings. */
    public static final class Out {
        final ByteArrayOutputStream b = new ByteArrayOutputStream();
        /**
         * Writes the low 8 bits; higher bits are dropped.
         */
        public Out u8(int v) { b.write(v); return this; }
        public Out beShort(int v) { return u8(v >> 8).u8(v); }
        public Out int32(int v) { return beShort(v >> 16).beShort(v); }
        public Out bytes(byte[] v) { b.write(v, 0, v.length); return this; }
        public int size() { return b.size(); }
        public byte[] toByteArray() { return b.toByteArray(); }

        /** Rider.readPackedShort / readCount: 7 bits (+flag in bit 0), 7 bits (+flag), then the rest; sign from the last byte. */
        public Out packed(int v) {
            // Accepts any short and also 0..0xFFFF, the latter folded: 40000 becomes -25536.
            int x = (short) v;
            if (v != x && (v < 0 || v > 0xFFFF)) throw new IllegalArgumentException("not a short: " + v);
            // For -64..63 a single byte carries the value in bits 1-7, with bit 0 clear meaning
            // last: 5 gives 0x0A and -1 gives 0xFE.
            if (x >= -64 && x < 64) return u8(x << 1 & 0xFE);
            // Otherwise bit 0 is set: more follows.
            u8((x & 0x7F) << 1 | 1);
            // -8192..8191 takes two bytes; 1000 gives 0xD1 0x0E.
            if (x >= -8192 && x < 8192) return u8((x >> 7 & 0x7F) << 1);
            // The full range takes three bytes; the third holds bits 14-15 with the sign and is
            // always last.
            return u8((x >> 7 & 0x7F) << 1 | 1).u8((x >> 14) << 1 & 0xFE);
        }

        /** Rider.readVarInt: 7-bit groups low first, bit 0 = more follows, sign from the last group. */
        public Out varint(int v) {
            while (true) {
                int low = v & 0x7F, rest = v >> 7;
                // Stops once the remaining bits are only sign extension of bit 6 of this group. 63
                // takes one byte, 64 takes two (0x81 0x00), and -1 is 0xFE.
                boolean last = rest == 0 && (low & 0x40) == 0 || rest == -1 && (low & 0x40) != 0;
                u8(low << 1 | (last ? 0 : 1));
                if (last) return this;
                v = rest;
            }
        }
    }

    // ------------------------------------------------------------------------------------------ values

    /** A data value: its type byte and a body writer (payload after the type byte). */
    public static class Val {
        public final int type;
        final Consumer<Ctx> body;
        public Val(int type, Consumer<Ctx> body) { this.type = type; this.body = body; }
        void write(Ctx c) { body.accept(c); }
    }

    /** Reference to export `index` of dependency slot `slot` (Data.ext). */
    public static final class Ext extends Val {
        final int slot, index;
        /**
         * No body: Ctx.value always turns an Ext into a dependency index or throws.
         */
        Ext(int slot, int index) { super(-1, null); this.slot = slot; this.index = index; }
    }

    /** Widget header (Widget.readHeader): box, mirror flag, and the node the widget joins (a node value read before it, or null). */
    public record Rect(int x, int y, int w, int h, boolean mirrored, Val owner) {
        public Rect in(Val node) { return new Rect(x, y, w, h, mirrored, node); }
        public Rect mirror() { return new Rect(x, y, w, h, true, owner); }
    }
    public static Rect rect(int x, int y, int w, int h) { return new Rect(x, y, w, h, false, null); }

    static final Charset CP1252 = Charset.forName("windows-1252");

    public static byte[] encode(String s) {
        try {
            // newEncoder reports unmappable characters, so text outside windows-1252 fails here
            // rather than being replaced.
            ByteBuffer bb = CP1252.newEncoder().encode(CharBuffer.wrap(s));
            byte[] r = new byte[bb.remaining()];
            bb.get(r);
            return r;
        } catch (CharacterCodingException e) {
            throw new IllegalArgumentException("not windows-1252: " + s);
        }
    }

    public static Val text(String s) {
        byte[] t = encode(s);
        // The length counts the terminating 0: "OK" is 00 03 4F 4B 00.
        return new Val(1, c -> c.out.beShort(t.length + 1).bytes(t).u8(0));
    }
    public static Val integer(int v) { return new Val(10, c -> c.out.varint(v)); }
    public static Val shortV(int v) { return new Val(-4, c -> c.out.beShort(v)); }
    public static Val byteV(int v) { return new Val(-3, c -> c.out.u8(v)); }
    public static Val bool(boolean v) { return new Val(-2, c -> c.out.u8(v ? 1 : 0)); }
    public static Val ints(int... v) {
        // The count is a varint, and each value is a full 4-byte int.
        return new Val(11, c -> { c.out.varint(v.length); for (int x : v) c.out.int32(x); });
    }
    /** short[] of 8-short records (sprite frames: srcX, srcY, w, h, offX, offY, tileW/advance, tileH/char). */
    public static Val frames8(short... v) {
        if (v.length % 8 != 0) throw new IllegalArgumentException("frames8 length " + v.length);
        // The count is the number of 8-short records, not of shorts.
        return new Val(7, c -> { c.out.beShort(v.length / 8); for (short x : v) c.out.packed(x); });
    }
    public static Val shorts(short... v) {
        return new Val(16, c -> { c.out.beShort(v.length); for (short x : v) c.out.packed(x); });
    }
    /** fmt: 0 wav, 1 midi, 3 qcelp, 4 aac, 5 tone-seq, 6 smaf, 7 imelody, 8 mpeg, 10 amr. */
    public static Val sound(int fmt, byte[] data) {
        return new Val(12, c -> c.out.varint(fmt).varint(data.length).bytes(data));
    }

    static void rect(Ctx c, Rect r) {
        // Each coordinate is a big-endian 16-bit value. The owner comes last as a typed slot, and
        // an owner not yet written is written in full here.
        c.out.beShort(r.x).beShort(r.y).beShort(r.w).beShort(r.h).u8(r.mirrored ? 1 : 0);
        c.typed(r.owner);
    }

    // Leaves (Leaf.readDefault/readCommon/readCustom, Rider.loadLeaf)
    public static Val label(Rect r, Val text, Val font, int style, boolean wrap) {
        return new Val(20, c -> { rect(c, r); c.typed(text); c.typed(font); c.out.u8(style).u8(wrap ? 1 : 0); });
    }
    public static Val picture(Rect r, Val image) { return new Val(2, c -> { rect(c, r); c.typed(image); }); }
    public static Val sprite(Rect r, Val image, Val sheet, int frame) {
        return new Val(19, c -> { rect(c, r); c.typed(image); c.typed(sheet); c.out.int32(frame); });
    }
    public static Val box(Rect r, int rgb) {
        // Colour as 3 bytes R, G, B; the top byte of rgb is ignored.
        return new Val(17, c -> { rect(c, r); c.out.u8(rgb >> 16).u8(rgb >> 8).u8(rgb); });
    }

    // Nodes (Rider.readNode / readLinks)
    public static Val panel(Rect r) { return new Val(13, c -> rect(c, r)); }
    /** content must not be null (Rider.readNode kind 1 calls setParent(node, content)). */
    public static Val holder(Rect r, Val content, int offX, int offY, int extra, int minLen, int flags) {
        if (content == null) throw new IllegalArgumentException("holder without content");
        return new Val(18, c -> {
            rect(c, r); c.typed(content);
            c.out.varint(offX).varint(offY).varint(extra).u8(minLen).u8(flags);
        });
    }
    static void links(Ctx c, Rect r, Val prev, Val next, Val viewport, int offX, int offY, int cap, Val[] kids) {
        // The cap may exceed the number of children but never fall below it.
        if (cap < kids.length) throw new IllegalArgumentException("list capacity " + cap + " < " + kids.length);
        rect(c, r); c.typed(prev); c.typed(next); c.typed(viewport);
        // offY is written before offX, the reverse of the parameter order; the child count and the
        // cap follow as packed shorts.
        c.out.varint(offY).varint(offX).packed(kids.length).packed(cap);
        for (Val k : kids) c.typed(k);
    }
    public static Val list(Rect r, Val prev, Val next, Val viewport, int offX, int offY, int cap, Val... kids) {
        return new Val(22, c -> links(c, r, prev, next, viewport, offX, offY, cap, kids));
    }
    /** selected < 0: nothing selected at load (>= 0 calls Rider.selectIndex while loading). */
    public static Val list2(Rect r, Val prev, Val next, Val viewport, int offX, int offY, int cap,
                            int selected, int state, int extra, Val... kids) {
        return new Val(23, c -> {
            links(c, r, prev, next, viewport, offX, offY, cap, kids);
            // selected is a packed short, so -1 (nothing selected) fits in one byte.
            c.out.packed(selected).varint(state).varint(extra);
        });
    }

    // Timelines (Rider.readList / readBodyFields) and motions (Rider.loadMotion)
    public static Val timeline(int mode, int length, int scale, Val... items) {
        return new Val(14, c -> {
            c.out.packed(mode).varint(length).int32(scale).packed(items.length);
            for (Val v : items) c.typed(v);
        });
    }
    public static Val keyed(int mode, int length, short... cache) {
        return new Val(21, c -> {
            c.out.packed(mode).varint(length).beShort(cache.length);
            for (short x : cache) c.out.packed(x);
        });
    }
    public static Val motion(Val target, int duration, boolean flag, short... values) {
        Val vs = shorts(values);
        // The values follow as a plain type-16 slot, without a type byte.
        return new Val(15, c -> { c.typed(target); c.out.int32(duration).u8(flag ? 1 : 0); c.plain(vs, 16); });
    }

    // ------------------------------------------------------------------------------------------ images

    /** PNG palette (type 4): n, n RGB triples, CRC of the PLTE chunk. Interned by content (shared = back ref). */
    static final Map<ByteBuffer, Val> PALETTES = new HashMap<>();
    static Val palette(byte[] rgb) {
        // Keyed by content through ByteBuffer equality, so equal palettes are one object and a
        // frame writes them once. The map is static and shared by every Data.
        return PALETTES.computeIfAbsent(ByteBuffer.wrap(rgb), k -> {
            // The PNG chunk CRC over "PLTE" and the colour bytes.
            int crc = crc("PLTE", rgb, 0, rgb.length);
            return new Val(4, c -> c.out.beShort(rgb.length / 3).bytes(rgb).int32(crc));
        });
    }

    /** A type-3 image: indexed-colour PNG with IHDR/PLTE/tRNS/IDAT/IEND framing stripped (Rider.readFrameImage). */
    public static final class ImageVal extends Val {
        public final int width, height, colours;
        boolean keep;
        final Png png;
        ImageVal(Png p, boolean keep) {
            super(3, null);
            png = p; width = p.w; height = p.h; colours = p.rgb.length / 3; this.keep = keep;
        }
        @Override void write(Ctx c) {
            // tRNS is left out entirely for an all-opaque image.
            byte[] trns = png.alpha.length > 0 ? chunkTail("tRNS", png.alpha) : new byte[0];
            byte[] idat = chunkTail("IDAT", png.idat);
            // The length counts from the IHDR tail on (17 bytes: 13 data + CRC), plus tRNS, the
            // 4-byte IDAT length and the IDAT tail. The colour count, alpha count and keep byte
            // after the length word are outside it.
            c.out.int32(17 + trns.length + 4 + idat.length).beShort(colours).beShort(png.alpha.length).u8(keep ? 1 : 0);
            // Chunk lengths and type names are left out; each tail is the data plus the chunk's
            // CRC.
            c.out.bytes(chunkTail("IHDR", png.ihdr)).bytes(trns).int32(png.idat.length).bytes(idat);
            // The palette follows as a plain type-4 value, a back reference when another image in
            // the frame has the same colours.
            c.plain(palette(png.rgb), 4);
        }
        /** The complete PNG the reader rebuilds (for checks). */
        public byte[] pngBytes() { return png.full(); }
    }

    public static ImageVal image(BufferedImage img) { return new ImageVal(Png.of(img), false); }
    public static ImageVal image(BufferedImage img, boolean keep) { return new ImageVal(Png.of(img), keep); }
    public static ImageVal blank(int w, int h, int rgb) {
        BufferedImage b = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) b.setRGB(x, y, 0xFF000000 | rgb);
        return image(b);
    }
    /**
     * All pixels are transparent, which gives a single palette entry.
     */
    public static ImageVal clear(int w, int h) { return image(new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)); }

    /** Type 9: the base image (kept in memory, keep=true) shown with another palette of the same size. */
    public static Val recolor(ImageVal base, int... rgb) {
        // The new palette must match the base entry for entry.
        if (rgb.length != base.colours) throw new IllegalArgumentException("palette size " + rgb.length + " != " + base.colours);
        // Sets the base's keep flag, which is read when the base is written in build().
        base.keep = true;
        byte[] p = new byte[rgb.length * 3];
        for (int i = 0; i < rgb.length; i++) { p[3 * i] = (byte) (rgb[i] >> 16); p[3 * i + 1] = (byte) (rgb[i] >> 8); p[3 * i + 2] = (byte) rgb[i]; }
        Val pal = palette(p);
        return new Val(9, c -> { c.typed(base); c.plain(pal, 4); });
    }
    /** The base image's palette as RGB ints (to build recolor palettes). */
    public static int[] paletteOf(ImageVal img) {
        int[] r = new int[img.colours];
        // Alpha is not included, so the fully transparent entry reads as 0.
        for (int i = 0; i < r.length; i++) r[i] = (img.png.rgb[3 * i] & 255) << 16 | (img.png.rgb[3 * i + 1] & 255) << 8 | img.png.rgb[3 * i + 2] & 255;
        return r;
    }

    /** Type 8 sprite sheet: 8-short frames over an image (a type 3 or 9 value). */
    public static Val sheet(Val coords, Val image) {
        // The coordinates must be a frames8 value; they are written without a type byte.
        if (coords.type != 7) throw new IllegalArgumentException("sheet coords must be frames8");
        return new Val(8, c -> { c.plain(coords, 7); c.typed(image); });
    }
    public static Val sheet(short[] coords, Val image) { return sheet(frames8(coords), image); }

    static int crc(String type, byte[] data, int off, int len) {
        CRC32 crc = new CRC32();
        // The PNG chunk CRC runs over the type name, then the data.
        crc.update(type.getBytes(CP1252));
        crc.update(data, off, len);
        // Keeps the low 32 bits of the CRC.
        return (int) crc.getValue();
    }
    /** data + CRC(type + data) */
    static byte[] chunkTail(String type, byte[] data) {
        return ByteBuffer.allocate(data.length + 4).put(data).putInt(crc(type, data, 0, data.length)).array();
    }

    /** Indexed-colour PNG pieces: IHDR data, palette RGB, tRNS alpha (non-opaque entries first), zlib IDAT data. */
    static final class Png {
        int w, h;
        byte[] ihdr, rgb, alpha, idat;

        static Png of(BufferedImage img) {
            Png p = new Png();
            int w = p.w = img.getWidth(), h = p.h = img.getHeight();
            int[] px = img.getRGB(0, 0, w, h, null, 0, w);
            // All fully transparent pixels become 0, so they share one palette entry whatever
            // their RGB.
            for (int i = 0; i < px.length; i++) if (px[i] >>> 24 == 0) px[i] = 0;
            int[] src = px.clone();
            LinkedHashMap<Integer, Integer> cols = new LinkedHashMap<>();
            for (int drop = 0; ; drop++) {             // posterize until <= 256 colours
                cols.clear();
                // Drops the low bits of every channel, alpha included; drop 1 turns 0x123457 into
                // 0x123456.
                int mask = (0xFF << drop) & 0xFF, m = mask << 24 | mask << 16 | mask << 8 | mask;
                for (int i = 0; i < px.length; i++) {
                    // Fully opaque pixels keep alpha 0xFF and fully transparent ones stay 0
                    // whatever the mask.
                    px[i] = src[i] >>> 24 == 0 ? 0 : src[i] & m | (src[i] >>> 24 == 255 ? 0xFF000000 : 0);
                    cols.putIfAbsent(px[i], 0);
                }
                if (cols.size() <= 256) break;
                if (drop == 0) System.err.println("GenData: image " + w + "x" + h + " has more than 256 colours, posterizing");
            }
            List<Integer> order = new ArrayList<>();
            // Non-opaque colours go first so tRNS needs entries only for them; the PNG format
            // treats later entries as opaque.
            for (int c : cols.keySet()) if (c >>> 24 != 255) order.add(c);
            int nTrans = order.size();
            for (int c : cols.keySet()) if (c >>> 24 == 255) order.add(c);
            int n = order.size();
            p.rgb = new byte[n * 3];
            p.alpha = new byte[nTrans];
            Map<Integer, Integer> index = new HashMap<>();
            for (int i = 0; i < n; i++) {
                int c = order.get(i);
                index.put(c, i);
                p.rgb[3 * i] = (byte) (c >> 16); p.rgb[3 * i + 1] = (byte) (c >> 8); p.rgb[3 * i + 2] = (byte) c;
                if (i < nTrans) p.alpha[i] = (byte) (c >>> 24);
            }
            // The smallest PNG bit depth that holds n indices: 3 colours need 2 bits, 17 need 8.
            int depth = n <= 2 ? 1 : n <= 4 ? 2 : n <= 16 ? 4 : 8;
            // 13 bytes: width, height, depth and colour type 3 (indexed); compression, filter and
            // interlace stay 0.
            p.ihdr = ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) depth).put((byte) 3).array();
            // Bytes per row: 50 px at 1 bit give 7 bytes.
            int stride = (w * depth + 7) / 8;
            byte[] raw = new byte[(stride + 1) * h];
            for (int y = 0; y < h; y++) {
                int row = y * (stride + 1) + 1;        // filter byte 0 (None) before each row
                for (int x = 0; x < w; x++) {
                    int v = index.get(px[y * w + x]), bit = x * depth;
                    // Pixels are packed from the high bit; at depth 2, pixel 1 shifts by 4.
                    raw[row + bit / 8] |= (byte) (v << (8 - depth - bit % 8));
                }
            }
            // A Deflater without nowrap writes the zlib header and checksum that IDAT needs.
            Deflater d = new Deflater(Deflater.BEST_COMPRESSION);
            d.setInput(raw);
            d.finish();
            ByteArrayOutputStream z = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            while (!d.finished()) z.write(buf, 0, d.deflate(buf));
            d.end();
            p.idat = z.toByteArray();
            return p;
        }

        byte[] full() {
            Out o = new Out();
            // The PNG signature.
            o.bytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
            for (Object[] ch : new Object[][] {{"IHDR", ihdr}, {"PLTE", rgb}, {"tRNS", alpha}, {"IDAT", idat}, {"IEND", new byte[0]}}) {
                byte[] data = (byte[]) ch[1];
                // An empty tRNS is left out, as in write().
                if (ch[0].equals("tRNS") && data.length == 0) continue;
                o.int32(data.length).bytes(((String) ch[0]).getBytes(CP1252)).bytes(chunkTail((String) ch[0], data));
            }
            return o.toByteArray();
        }
    }

    // ------------------------------------------------------------------------------------------ fonts

    /** Font face (type 5) plus its parts, so a recoloured face can share the glyph table. */
    public static final class FontVal extends Val {
        public final Val glyphs, sheet; public final ImageVal image; public final Val points; final int gap;
        FontVal(Val glyphs, Val points, ImageVal image, Val sheet, int gap) {
            super(5, null);
            this.glyphs = glyphs; this.points = points; this.image = image; this.sheet = sheet; this.gap = gap;
        }
        /**
         * Only the glyph table (without a type byte), the sheet and the gap are written; the image
         * reaches the file through the sheet.
         */
        @Override void write(Ctx c) { c.plain(glyphs, 6); c.typed(sheet); c.out.u8(gap); }
    }

    /** Default glyph set: ASCII 32..126, Latin-1 160..255, and windows-1252 0x8C/0x9C (OE/oe ligatures). */
    public static final int[] DEFAULT_CODES;
    static {
        // 95 ASCII + 2 + 96 Latin-1 = 193 codes; font() sorts them, so 0x8C and 0x9C fall between
        // 126 and 160.
        List<Integer> l = new ArrayList<>();
        for (int i = 32; i < 127; i++) l.add(i);
        l.add(0x8C); l.add(0x9C);
        for (int i = 160; i < 256; i++) l.add(i);
        DEFAULT_CODES = l.stream().mapToInt(Integer::intValue).toArray();
    }

    public static FontVal font(Font f) { return font(f, DEFAULT_CODES, -1); }

    /**
     * Glyph sheet (white on transparent, no antialiasing) and tables for the 8-bit codes (windows-1252).
     * Per glyph: srcX, srcY, w, h = ink box in the sheet; offX, offY = ink offset from the pen / line top;
     * advance = pen advance - offX (Rider.drawString steps offX + advance, measureText drops the first offX
     * and takes the last glyph's w). Line height = ascent + descent; gap (< 0: the font's leading) is added
     * between wrapped lines (BitmapFont.kind).
     */
    public static FontVal font(Font f, int[] codes, int gap) {
        int[] cs = codes.clone();
        Arrays.sort(cs);
        // Each code goes into its glyph's last short and into the span, so 0 and values above 255
        // are refused.
        if (cs[0] < 1 || cs[cs.length - 1] > 255 || cs.length > 255) throw new IllegalArgumentException("codes 1..255, at most 255");
        // A drawing cell with room around the pen: size 12 gives a 60 px cell and the pen at 24,
        // 24 + ascent.
        int pad = f.getSize() * 2, cell = f.getSize() * 5;
        BufferedImage tmp = new BufferedImage(cell, cell, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = tmp.createGraphics();
        // No antialiasing, so every ink pixel is pure white and recolor() can swap that one
        // palette entry.
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
        g.setFont(f);
        FontMetrics fm = g.getFontMetrics();
        int ascent = fm.getAscent(), line = ascent + fm.getDescent();
        // A negative gap means the font's leading, never below 0.
        if (gap < 0) gap = Math.max(0, fm.getLeading());
        List<short[]> glyphs = new ArrayList<>();
        List<BufferedImage> inks = new ArrayList<>();
        for (int code : cs) {
            // Decodes the table byte as windows-1252 to get the character to draw; the table keeps
            // the byte.
            char ch = new String(new byte[] {(byte) code}, CP1252).charAt(0);
            // Characters the font cannot draw get no entry at all.
            if (!f.canDisplay(ch)) continue;
            // Clears the whole cell before each glyph, so the ink box finds only this glyph.
            g.setComposite(java.awt.AlphaComposite.Clear);
            g.fillRect(0, 0, cell, cell);
            g.setComposite(java.awt.AlphaComposite.SrcOver);
            g.setColor(Color.WHITE);
            g.drawString(String.valueOf(ch), pad, pad + ascent);
            int x0 = cell, y0 = cell, x1 = -1, y1 = -1;
            for (int y = 0; y < cell; y++) for (int x = 0; x < cell; x++)
                if (tmp.getRGB(x, y) >>> 24 != 0) { x0 = Math.min(x0, x); y0 = Math.min(y0, y); x1 = Math.max(x1, x); y1 = Math.max(y1, y); }
            int adv = fm.charWidth(ch);
            // No ink, as for a space: an empty box, the full advance and nothing on the sheet.
            if (x1 < 0) { glyphs.add(new short[] {0, 0, 0, 0, 0, 0, (short) adv, (short) code}); inks.add(null); continue; }
            // Offsets are relative to the pen at (pad, pad) and to the line top.
            int offX = x0 - pad, offY = y0 - pad, w = x1 - x0 + 1, h = y1 - y0 + 1;
            // Stores the advance minus offX: adv 7 with offX 1 stores 6.
            glyphs.add(new short[] {0, 0, (short) w, (short) h, (short) offX, (short) offY, (short) (adv - offX), (short) code});
            BufferedImage ink = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            ink.setRGB(0, 0, w, h, tmp.getRGB(x0, y0, w, h, null, 0, w), 0, w);
            inks.add(ink);
        }
        g.dispose();
        int sheetW = 128, x = 0, y = 0, rowH = 0;                 // shelf packing, 1 px apart
        for (int i = 0; i < glyphs.size(); i++) {
            short[] gl = glyphs.get(i);
            if (inks.get(i) == null) continue;
            // Starts a new shelf when the glyph would pass 128 px; shelves are 1 px apart.
            if (x + gl[2] > sheetW) { x = 0; y += rowH + 1; rowH = 0; }
            gl[0] = (short) x; gl[1] = (short) y;
            x += gl[2] + 1; rowH = Math.max(rowH, gl[3]);
        }
        // At least 1 px high, so a font without ink still gets an image.
        BufferedImage sheetImg = new BufferedImage(sheetW, Math.max(1, y + rowH), BufferedImage.TYPE_INT_ARGB);
        Graphics2D sg = sheetImg.createGraphics();
        short[] points = new short[glyphs.size() * 8];
        for (int i = 0; i < glyphs.size(); i++) {
            short[] gl = glyphs.get(i);
            System.arraycopy(gl, 0, points, i * 8, 8);
            if (inks.get(i) != null) sg.drawImage(inks.get(i), gl[0], gl[1], null);
        }
        sg.dispose();
        // The span of codes from the first to the last glyph. All default codes give 255 - 32 + 1
        // = 224, written as 3 + span = 227.
        int span = (points[points.length - 1] & 255) - (points[7] & 255) + 1;
        Val pts = frames8(points);
        int lineHeight = line;
        Val table = new Val(6, c -> { c.plain(pts, 7); c.out.varint(3 + span).beShort(lineHeight); });
        ImageVal img = image(sheetImg);
        return new FontVal(table, pts, img, sheet(pts, img), gap);
    }

    /** The same face in another colour: shares the glyph table, palette-swapped sheet image (keep=true). */
    public static FontVal recolor(FontVal face, int rgb) {
        int[] pal = paletteOf(face.image);
        // Only the pure white entry changes; the transparent entry stays as it is.
        for (int i = 0; i < pal.length; i++) if (pal[i] == 0xFFFFFF) pal[i] = rgb & 0xFFFFFF;
        Val img = recolor(face.image, pal);
        // Keeps the white base in the image field, so recolouring a recoloured face starts again
        // from the white sheet.
        return new FontVal(face.glyphs, face.points, face.image, sheet(face.points, img), face.gap);
    }

    // ------------------------------------------------------------------------------------------ frames

    /** One resource id: its exported values and the slots it depends on (back references go there first). */
    public static final class Frame {
        public final int id;
        final List<Val> exports = new ArrayList<>();
        int[] deps;
        Frame(int id, int[] deps) { this.id = id; this.deps = deps; }
        /**
         * Returns the new export's index.
         */
        public int add(Val v) { exports.add(v); return exports.size() - 1; }
        /**
         * Arrays go through here, one export per element.
         */
        public Frame add(Val... vs) { for (Val v : vs) exports.add(v); return this; }
        /**
         * Replaces the preset dependencies entirely.
         */
        public Frame deps(int... slots) { deps = slots; return this; }
        public int size() { return exports.size(); }
    }

    /** Writes one frame record: header (packed K=0, total, tempCount) and the values, numbering cells in reading order. */
    public static final class Ctx {
        public final Out out = new Out();
        final Data data;
        final Frame frame;
        final IdentityHashMap<Val, Integer> cells = new IdentityHashMap<>();
        final IdentityHashMap<Val, Boolean> open = new IdentityHashMap<>();
        int next, childTotal;

        Ctx(Data data, Frame frame) {
            this.data = data; this.frame = frame;
            // Dependencies come before this frame's own cells in the reference numbering. Their
            // sizes are read when build() creates the Ctx, after every frame is filled.
            for (int s : frame.deps) childTotal += data.slotSize(s);
        }

        /** A value slot whose reader reads a type byte for a new value. */
        public void typed(Val v) { value(v, true, 0); }
        /** A value slot whose reader uses a fixed default type (no type byte). */
        public void plain(Val v, int type) {
            if (v != null && !(v instanceof Ext) && v.type != type) throw new IllegalArgumentException("type " + v.type + " where " + type + " is read");
            value(v, false, type);
        }

        void value(Val v, boolean typed, int type) {
            // null is written as 1, references as 2 + index, and 0 starts a new value.
            if (v == null) { out.beShort(1); return; }
            // Dependency exports are searched first, so a value exported by a dependency is never
            // copied into this frame.
            int ref = v instanceof Ext e ? data.childIndex(frame, e.slot, e.index) : data.childIndex(frame, v);
            // Own cells come after all dependency entries, at childTotal + cell.
            if (ref < 0 && cells.containsKey(v)) ref = childTotal + cells.get(v);
            if (ref < 0 && open.containsKey(v)) throw new IllegalStateException("frame " + frame.id + ": a value is used inside itself (e.g. a list item naming its list as owner)");
            if (ref >= 0) { out.beShort(2 + ref); return; }
            if (v instanceof Ext) throw new IllegalStateException("unresolved ext");
            out.beShort(0);
            if (typed) out.u8(v.type);
            // The cell number is taken before the body, so cells are numbered in the order their
            // values start.
            int cell = next++;
            open.put(v, true);
            v.write(this);
            open.remove(v);
            // Registered only after the body, so a value cannot refer to itself while it is being
            // written.
            cells.put(v, cell);
        }

        byte[] record() {
            for (Val v : frame.exports) typed(v);
            // Every reference 2 + index must fit a positive 16-bit short.
            if (2 + childTotal + next > 32767) throw new IllegalStateException("frame " + frame.id + ": too many values");
            // Header: 0, the number of exports, the number of cells.
            return new Out().packed(0).packed(frame.exports.size()).packed(next).bytes(out.toByteArray()).toByteArray();
        }
    }

    /** All resource ids, the slot -> resource and dependency tables of Rider.getSlot, and the file writer. */
    public static final class Data {
        public static final int IDS = 87;
        final Frame[] frames = new Frame[IDS];

        /** Resource ids behind a slot: 0/1 per language (en, es, fr, it, de), 42..44 per option; first = default. */
        public static int[] variants(int slot) {
            // Slot 1 maps to 80, 82, 84, 86 and 1; the first is the default, whose size sets the
            // slot's index range.
            if (slot == 0 || slot == 1) return new int[] {79 + slot, 81 + slot, 83 + slot, 85 + slot, slot};
            return new int[] {slot};
        }
        /** Dependencies (slots) of a composite frame, as built by Rider.getSlot; 42..44 use option 0. */
        public static int[] defaultDeps(int id) {
            if (id >= 67 && id <= 78 && id != 76) return new int[] {3, 4, 5, 51, 1};
            if (id >= 59 && id <= 66) return new int[] {6, 46, 48};
            return switch (id) {
                case 42 -> new int[] {21}; case 43 -> new int[] {27}; case 44 -> new int[] {33};
                case 45 -> new int[] {42, 43, 44}; case 46, 47, 48 -> new int[] {41};
                case 49 -> new int[] {51, 5}; case 50 -> new int[] {45, 3, 5, 40, 39, 1, 51, 41};
                case 51 -> new int[] {0}; case 52 -> new int[] {5, 51}; case 53 -> new int[] {3, 4, 51, 5};
                case 54 -> new int[] {3, 5, 4, 1, 39}; case 55 -> new int[] {3, 4, 5};
                case 56 -> new int[] {6, 46, 47}; case 57 -> new int[] {6, 41, 46, 47}; case 58 -> new int[] {6, 41, 46, 48};
                case 76 -> new int[] {3, 4, 5, 51, 1, 40, 45};
                default -> new int[0];
            };
        }

        public Frame frame(int id) {
            if (id < 0 || id >= IDS) throw new IllegalArgumentException("resource id " + id);
            // Created on first use with the preset dependencies. build() calls this for every id,
            // so untouched ids get empty frames.
            return frames[id] != null ? frames[id] : (frames[id] = new Frame(id, defaultDeps(id)));
        }
        /** Reference to export `index` of dependency slot `slot` (of the frame it is written in). */
        public static Val ext(int slot, int index) { return new Ext(slot, index); }

        int slotSize(int slot) {
            // Only the default variant is counted; the other variants must match it.
            Frame f = frames[variants(slot)[0]];
            return f == null ? 0 : f.size();
        }
        int childIndex(Frame f, int slot, int index) {
            int base = 0;
            for (int s : f.deps) {
                if (s == slot) {
                    if (index >= slotSize(s)) throw new IllegalArgumentException("frame " + f.id + ": slot " + slot + " has no export " + index);
                    return base + index;
                }
                base += slotSize(s);
            }
            throw new IllegalArgumentException("frame " + f.id + " does not depend on slot " + slot);
        }
        int childIndex(Frame f, Val v) {
            int base = 0;
            for (int s : f.deps) {
                for (int r : variants(s)) {
                    Frame c = frames[r];
                    if (c == null) continue;
                    // Any variant's export matches at the same index, capped at the default's
                    // size; this is how the English values stand for every language.
                    for (int i = 0; i < c.size() && i < slotSize(s); i++) if (c.exports.get(i) == v) return base + i;
                }
                base += slotSize(s);
            }
            return -1;
        }

        /** The whole stream: int32 total, int32 page size (= total: one page), short N, N int32 offsets, records. */
        public byte[] build() {
            // resources that stand for one another (language string frames; option frames of 42/43/44)
            // must export the same number of values, or back references of the frames using them shift
            for (int[] group : new int[][] {variants(0), variants(1), {21, 22, 23, 24, 25, 26}, {27, 28, 29, 30, 31, 32}, {33, 34, 35, 36, 37, 38}})
                for (int r : group)
                    if (frames[r] != null && frames[group[0]] != null && frames[r].size() != frames[group[0]].size())
                        System.err.println("GenData: warning: resource " + r + " has " + frames[r].size() + " values, resource " + group[0] + " " + frames[group[0]].size());
            byte[][] recs = new byte[IDS][];
            // Records are built only after all frames are filled, because a frame's numbering
            // depends on its dependencies' export counts.
            for (int id = 0; id < IDS; id++) recs[id] = new Ctx(this, frame(id)).record();
            // Header size: two int32 values, a short and 87 offsets, so 10 + 348 = 358.
            int pos = 4 + 4 + 2 + 4 * IDS;
            Out head = new Out(), body = new Out();
            int[] offs = new int[IDS];
            // Offsets are absolute from the start of the file.
            for (int id = 0; id < IDS; id++) { offs[id] = pos + body.size(); body.bytes(recs[id]); }
            int total = pos + body.size();
            // The total is written twice, because the page size equals the file size and there is
            // one page.
            head.int32(total).int32(total).beShort(IDS);
            for (int o : offs) head.int32(o);
            return head.bytes(body.toByteArray()).toByteArray();
        }

        public void write(Path dir) throws IOException {
            Files.createDirectories(dir);
            Files.write(dir.resolve("d0"), build());
        }
    }
}
