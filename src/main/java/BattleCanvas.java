/*
 * Runs the game's front-end menus on a MIDP Canvas. start() loads the shared images and launches a
 * thread that loops at about ten frames per second, repainting the current screen and then
 * applying input for the screen number returned by game.leer(). keyPressed and keyReleased keep a
 * bit mask of held keys, and the pointer callbacks store a touch state. The per-screen update code
 * reads and clears these through consumeKey, consumeTouch, consumeTouchInArea and consumeSoftkey.
 * The show* methods load the images a screen needs, drop unused ones, reset counters and switch
 * screens with game.cambiar, and paint() draws each screen from the fields they and the loop
 * update.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Runs its own update loop (Runnable) alongside the MIDP paint and event callbacks. Much of its
 * state is in static fields, so it is shared by every instance and reachable from the static touch
 * helpers.
 */
public final class BattleCanvas extends Canvas implements Runnable {

    /**
     * Index of the language image shown on screens 1 and 6. The update code wraps it into
     * 0..Layout.languageCount-1, and it is stored as Seawar.savedValue when the player confirms or
     * leaves.
     */
    private int selectedIndex = 1;
    /**
     * The left and right touch halves of the language screen stop at y = 320 - bottomMargin, which
     * is 300 with this value.
     */
    private int bottomMargin = 20;
    private Image[] languageImages;
    /**
     * Decides what left and right do on the language options screen. SEL_ITEM toggles the sound
     * half-strip and SEL_IMAGE browses the languages.
     */
    private int selectMode = 0;

    private static boolean menuDirty;          // Si true, se dibuja el texto del menú de ayuda

    private static int frameCounter;                 // Incrementa cada frame; usado para animaciones
    private static int frameDelta;                   // Frames transcurridos en el último ciclo (máximo 5)
    private static int screenTicks;                   // Frames desde el último cambio de pantalla
    private static long currentTime;                  // Instante actual del ciclo en milisegundos
    private static long lastFrameTime;                // último frame ejecutado en milisegundos
    /**
     * At 10 frames per second a frame lasts 100 ms. frameMillis is computed once when the class
     * loads, so a later change here would alter the tap threshold (framesPerSecond >> 1) but not
     * the frame length.
     */
    private static int framesPerSecond = 10;
    private static int frameMillis = 1000 / framesPerSecond;        // milisegundos de duración del frame
    // =========================================================================== CAMPOS PRIVADOS ========================

    private Seawar game;            // Referencia a la clase que inicia la aplicación
    /**
     * Colour read from the Graphics at the start of the zone screen and put back after its
     * blinking rectangle is drawn.
     */
    private int savedColor;             // Color guardado en el contexto del juego.
    /**
     * On the about screen it rises by 3 each cycle and wraps to 0 once it reaches 550.
     */
    private int blinkTimer;
    /**
     * Also the reference for the one-second multi-tap window in name entry. start() sets it 500 ms
     * in the future.
     */
    private long lastKeyTime;           // milliseconds de la última pulsación de tecla
    /**
     * Milliseconds between two presses of the same digit in name entry. A value of at most 1000
     * keeps cycling letters in the current slot.
     */
    private long keyInterval;
    /**
     * Font saved from the Graphics on the zone screen and restored when that screen finishes
     * drawing.
     */
    private Font savedFont;
    /**
     * ======================================================================
     * Variables para mostrar los menus
     * ==================================================================
     */
    private Image seawarImage;              // Imagen del logo de seawar
    private Image optionsImage;             // Títulos de las opciones del menú
    /**
     * Two labels side by side, like optionIcon; modeSelection chooses which half is visible.
     * start() loads it only when game.conf is set and game.connect is not null.
     */
    private Image modeImage;               // Imagen con las opciones de modo de juego
    private Image personImage;              // Imagen con una persona como fondo para insertar nombre
    private Image menuSoundImage;           // Imagen de fondo de los menús
    /**
     * Holds two labels side by side. Screens show one half at a time through a clip window, picked
     * by scrollOffset.
     */
    private Image optionIcon;               // Imagen con las opciones de sonido

    private Image zoneImage;                // Imagen de fondo del menú zona de juego
    private Image logoImage;                // Imagen del logo inicial
    private Image barImage;                 // Barra para insertar el nombre
    /**
     * Zero until the first cycle on screen 0, which stores the time here and starts the 3600 ms
     * logo delay.
     */
    private static long startTime;          // millisegundos al mostrarse la imagen de presentación
    /**
     * Result of Seawar.loadSaved() on screen 0. False leads to language selection after the logo;
     * true goes straight to the sound options.
     */
    private static boolean seawarReady; // Indica si han sido cargadas las opciones guardadas
    // variables para el manejo de pantalla táctil
    static private boolean touchEnabled = true; // Si true se permiten los eventos de la pantalla táctil
    /**
     * Set on each press. The help screen adds the movement since this value to the scroll, then
     * moves this value to the current y.
     */
    private static int lastTouchY;          // última posición 'y' de la pulsación en pantalla táctil
    private static int touchX, touchY; // variables de posición X e Y del touch
    /**
     * 0 means no touch, 1 pressed, 2 dragging. The consume helpers set it back to 0 to swallow a
     * tap so it acts only once.
     */
    private static int touchState = 0;  // estado del touch
    /**
     * Drag events since the press. From 5 on, a drag no longer reads as a tap unless the caller
     * asks for continuous touch; consumeSoftkey sets it to 5 directly.
     */
    private static int dragCount = 0; // contador de la acción drag
    // ~~~~~~~~~~~~~~~~~~~~~ Variables de la clase para insertar el nombre ~~~~~~~
    private static final String[] keyLetters = {"ABC", "DEF", "GHI", "JKL", "MNO", "PQRS", "TUV", "WXYZ"};
    /**
     * Letter-group index of the last digit pressed in name entry. -1 forces the next digit into a
     * new slot.
     */
    private int lastKey = -1;
    /**
     * Position inside the current letter group, wrapped to 0 after the group's last letter. For
     * example, the fifth quick press of '7' (PQRS) gives P again.
     */
    private int tapCount = 0;
    /**
     * Eight-slot name. Unused slots hold spaces, so the whole buffer can be copied into game.user.
     */
    private char[] nameBuffer = new char[8];
    /**
     * Number of slots in use, from 0 to 8. Each letter is written into slot nameLength - 1.
     */
    private int nameLength = 0;
    private boolean pendingFlag = false;
    private boolean secondaryFlag = false;
    /**
     * Row of the main-menu label strip, 0..5. The arrow keys and touch zones cycle it through
     * 0..4.
     */
    private int menuSelection = 0;
    private int modeSelection = 0; // 0 izquierda, 1 derecha
    /**
     * 0 or 1: which half of optionIcon is shown. Confirming with 0 turns music on and with 1 turns
     * it off.
     */
    private int scrollOffset = 0;
    /**
     * Zone index 0..3 into the zone names, the coordinate strings and Layout.buttonRects.
     */
    private int coordSelection = 0;
    /**
     * Pixels the help text moves per key press. start() sets it to the height of font 0, so one
     * press moves one line.
     */
    private int scrollStep = 5;
    /**
     * Pixels per cycle the help text keeps moving after a drag ends. It decays by 1 per cycle
     * toward 0.
     */
    private static int scrollVelocity;
    /**
     * Vertical offset of the help text. It is clamped to -(helpHeight - 240)..0 after every help
     * update.
     */
    private static int listScroll;
    /**
     * Clip saved at the start of a screen so it can be restored after drawing a clipped
     * half-strip.
     */
    private int clipX;
    private int clipY;
    private int clipWidth;
    private int clipHeight;
    /**
     * Update-loop thread. start() creates it only while this is null, so calling start() again
     * does not add a second loop.
     */
    private Thread gameThread;
    /**
     * One entry per help string (ten in total), passed to TextRenderer together with the help
     * texts.
     */
    private static int[] helpColors = {1024, 1024, 0, 0, 1024, 1024, 1024, 0, 0, 0};

    // ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
    private final String[][] helpTexts = new String[][]{
        {
            "Colocar naves", " ", "Coloca las naves en el tablero inferior, muevete por el tablero con el cursor. Para cambiar la posición de la nave presiona el 0. Cuando hayas elegido el punto exacto presiona OK.",
            "El objetivo principal del juego es conseguir hundir la flota enemiga antes de que el enemigo hunda todos tus barcos.", " ", "Forma de jugar", " ",
            "Una vez hayas colocado tus naves, muevete por el tablero superior y elige la coordenada sobre la que atacar. En el tablero inferior veras los ataques de tu enemigo.",
            "Suerte, la batalla naval mas grande de todos los tiempos va a comenzar, y tu eres el protagonista.", " "
        },
        {
            "Place Ships", " ", "Place the ships in the below board, move around the board with the cursor. To change the position of the ship press 0. Once you have chosen the exact spot press OK.",
            "The main objective in the game is to sink the enemy fleet before he sinks yours.", " ", "How to play", " ",
            "Once you have placed your ships, move around the upper board and choose the coordinates upon which to attack.In the below board you will see your enemy's attacks.",
            "Good luck, the greatest navy war of all times is about to begin and you are the main character.", " "
        },
        {
            "Colocar navior", " ", "Coloque os navios no painel inferior, mova o painel com o cursor. Para alterar a  posición do navio pressione o 0. Ao escolher o ponto exato pressione OK.",
            "O objetivo principal do jogo é afundar a frota inimiga antes que o inimigo afunde todos os seus navios.", " ", "Formas de jogar", " ",
            "Depois de ter colocado seus navios, vá para o painel superior e escolha a coordenada para o ataque. No painel inferior verá os ataques de seu inimigo.",
            "Sorte, a maior batalha naval de todos os tempos está prestes a começar, e você é o protagonista.", " "
        }
    };

    // Textos para el menú Acerca de
    private static final String[] versionLines = {"Navy War v" + Seawar.num_version, " ", "COPYRIGHT (c) 2013", "BLUEHARBOR", "GAMES", "LTD.", " ", "ALL THE RIGHTS", "RESERVED"};
    // Variables para controlar las pulsaciones sobre los botones izquierda y derecha dentro del menú opciones
    private boolean wasPressed;
    /**
     * Frames the current touch has stayed inside the option strip on screens 2 and 9. Releasing
     * before 5 frames counts as a tap and confirms; wasPressed marks that such a hold is in
     * progress.
     */
    private int pressCount;
    // --------------[Constructor de la clase]

    public BattleCanvas(Seawar ref) {
        /* CONSTRUCTOR - guarda la referencia a la aplicación y limpia la entrada.
         Parameters:
         ref - aplicación que crea el canvas
         */
        game = ref;
        // Clears the key mask so no key state from before the canvas existed is consumed.
        resetInput();
    }

    // -----------------
    public final void start() {
        /* COMIENZO
         Inicializa el estado de los menus, carga las imágenes comunes
         y arranca el hilo del canvas.
         */
        touchEnabled = false;

        // Touch is handled only when the device reports both presses and drags, because help
        // scrolling and strip selection depend on drag events.
        touchEnabled = hasPointerEvents() && hasPointerMotionEvents();

        // Music is preloaded and saved data read before the images load.
        MidiSoundManager.preloadTracks();
        Seawar.loadSaved();
        scrollStep = TextRenderer.fontHeightsCopy[0];
        menuSelection = 0;
        modeSelection = 0;
        // Places the multi-tap reference half a second ahead of now.
        lastKeyTime = System.currentTimeMillis() + 500L;
        scrollOffset = 0;
        coordSelection = 0;
        //  ~~~~~ Inicializa el buffer de caracteres ~~~~~
        for (int i = 0; i < 8; i++) {
            nameBuffer[i] = ' ';
        }
        // Carga las imágenes de los menus
        try {
            // Soft-key and arrow images are stored on game so every screen draws the same ones.
            // All the loads below share one catch, so a failure stops the remaining loads in this
            // block.
            game.accept = Image.createImage("/aceptar.png");
            game.cancel = Image.createImage("/cancelar.png");
            game.previous = Image.createImage("/izquierda.png");
            game.next = Image.createImage("/derecha.png");

            // The turn image has its own catch, so if it is missing the zone, bar and later images
            // still load.
            try {
                game.turn = Image.createImage("/turn.png");
            } catch (Exception e) {
            }

            zoneImage = Image.createImage("/zona.png");
            barImage = Image.createImage("/barra.png");
            // Loaded under the same conf/connect test the main menu uses to decide whether screen
            // 9 is reachable.
            if (game.conf && game.connect != null) {
                modeImage = Image.createImage("/opt_mode.png");
            }
            // The sound-menu background and the logo are loaded here only while the state is below
            // 3. Later screens load the background lazily in their show methods.
            if (game.leer() < 3) {
                menuSoundImage = Image.createImage("/menusonido.png");
                logoImage = Image.createImage("/kitmaker.png");
            }
        } catch (IOException e) {
        }
        // Starts the update loop once.
        if (gameThread == null) {
            gameThread = new Thread(this);
            gameThread.start();

        }
    }

    // -----------------
    protected final void paint(Graphics g) {
        /**
         * PINTA - Dibuja los elementos en pantalla. <br>
         * En primer lugar rellena el fondo del canvas de color negro. Después
         * ejecuta una u otra sección en función del valor del estado actual del
         * juego.
         *
         * @param g contexto gráfico del canvas
         */
        if (game.leer() != 5 || game.leer() != 4) {
            // Each frame starts from a black canvas. The drawing below uses fixed 240x320
            // coordinates centred on x 120, y 160.
            g.setColor(0x000000);
            g.fillRect(0, 0, getWidth(), getHeight());
        }

        // The screen number from game.leer() chooses what to draw. In MIDP, anchor 20 is TOP|LEFT,
        // 33 is BOTTOM|HCENTER, and 0 is treated as TOP|LEFT.
        switch (game.leer()) {
            case 0: // --> logo inicial
                // The logo screen paints white over the black fill and centres the logo at
                // (120,160).
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, 240, 320);
                g.drawImage(logoImage, 120 - (logoImage.getWidth() >> 1),
                        160 - (logoImage.getHeight() >> 1), 0);
                break;
            // ------------

            case 1: // --> selección de idioma
                // The language screen needs languageImages, which screen 0's update creates just
                // before it switches here.
                g.drawImage(menuSoundImage, 0, 0, 20);
                clipX = g.getClipX();
                clipY = g.getClipY();
                clipWidth = g.getClipWidth();
                clipHeight = g.getClipHeight();

                g.drawImage(game.accept, 0 + Seawar.offsetXSoftkeyLeft, 320 - (game.accept.getHeight()) - Seawar.offsetYSoftkey, 0);
                // The chosen language's name is anchored bottom-centre at the screen centre.
                g.drawImage(languageImages[selectedIndex], 120, 160, 33);
                break;
            // -------
            case 2: // --> menú de opciones de sonido
                g.drawImage(menuSoundImage, 0, 0, 20);
                clipX = g.getClipX();
                clipY = g.getClipY();
                clipWidth = g.getClipWidth();
                clipHeight = g.getClipHeight();
                // The window is half the strip wide and centred on x 120. For example, a 200 px
                // strip gives imgX 70 and a window from 70 to 170.
                int imgX = 120 - (optionIcon.getWidth() >> 2);
                int imgY = 320 - optionIcon.getHeight() - 40;
                // The clip limits drawing to one half-width window, so only one of the two labels
                // shows.
                g.setClip(imgX, imgY, optionIcon.getWidth() >> 1, optionIcon.getHeight());
                // (-width) >> 1 is minus half the width, so scrollOffset 1 shifts the strip left
                // by half. With width 200 the image is drawn at -30, and the window 70..170 shows
                // image columns 100..200, the right-hand label.
                g.drawImage(optionIcon, scrollOffset * (-optionIcon.getWidth() >> 1) + imgX, imgY, 20);
                // Restoring the saved clip lets the soft-key image draw anywhere.
                g.setClip(clipX, clipY, clipWidth, clipHeight);

                // The left soft-key sits offsetXSoftkeyLeft in from the left edge and
                // offsetYSoftkey above the bottom; the right one is flush with the right edge.
                g.drawImage(game.accept, 0 + Seawar.offsetXSoftkeyLeft, 320 - (game.accept.getHeight()) - Seawar.offsetYSoftkey, 0);
                break;
            // ------
            case 3: // --> menú principal
                g.drawImage(seawarImage, 0, 0, 20);

                clipX = g.getClipX();
                clipY = g.getClipY();
                clipWidth = g.getClipWidth();
                clipHeight = g.getClipHeight();
                int optionsW = optionsImage.getWidth();
                // optionsImage stacks six labels vertically, one per menuSelection value, so each
                // row is a sixth of its height.
                int optionsIconHeight = optionsImage.getHeight() / 6;
                int barX = 120 - (optionsW >> 1);

                // Tiene la misma altura que optionsIconHeight y se ve en todo momento
                g.drawImage(barImage, 120 - (barImage.getWidth() >> 1),
                        240 - (barImage.getHeight() >> 1) + (optionsIconHeight >> 1), 0);

                // va cambiando y se coloca por debajo de la barra siemrpre.
                g.setClip(barX, 240, optionsW, optionsIconHeight);
                // Shifting the strip up by menuSelection rows puts that row in the 240-high
                // window. For example, with 40 px rows and menuSelection 2, the image is drawn at
                // y 160 and image rows 80..120 appear at 240..280.
                g.drawImage(optionsImage, barX, 240 - this.menuSelection * optionsIconHeight, 0);
                g.setClip(clipX, clipY, clipWidth, clipHeight);

                g.setColor(0, 0, 255);
                g.setColor(savedColor);
                // The arrows sit half the strip width plus 10 to 19 px from the centre. They move
                // out one pixel per frame and snap back every 10 frames.
                int arrowDist = (optionsW >> 1) + 10 + (frameCounter % 10);

                // Dibuja las flechas de desplazamiento aunque no haya más opciones en ese campo
                int arrowYY = 240 + (optionsIconHeight >> 1) - (game.previous.getHeight() >> 1);
                // Both arrows are vertically centred on the label row and mirrored around x 120.
                g.drawImage(game.previous, 120 - arrowDist - (game.previous.getWidth() >> 1), arrowYY, 0);
                g.drawImage(game.next, arrowDist + 120 - (game.previous.getWidth() >> 1), arrowYY, 0);

                g.drawImage(game.accept, 0 + Seawar.offsetXSoftkeyLeft, 320 - (game.accept.getHeight()) - Seawar.offsetYSoftkey, 0);
                g.drawImage(game.cancel, 240 - game.cancel.getWidth(), 320 - (game.cancel.getHeight()) - Seawar.offsetYSoftkey, 0);
                break;
            // ------
            case 4: // --> menú de ayuda
                // The text is drawn only while menuDirty is set. It starts at listTopOffset plus
                // listScroll and wraps within 210 px.
                if (menuDirty) {
                    TextRenderer.drawWrapped(g, 0, helpTexts[Seawar.savedValue], helpColors, 15, listTopOffset + listScroll, 210, TextRenderer.fontHeightsCopy[0], 6, 999, false);
                }
                // Depth of the arrow zones: 40 minus half a line height. For example, 16 px lines
                // give 32, so each triangle's base lies at y 16 from its edge.
                int offsetHeight = 40 - (TextRenderer.lineHeightsCopy[0] >> 1);
                g.setColor(0);
                // Blacks out the bottom 40 px after the text is drawn, so scrolled text below y
                // 280 is hidden behind the cancel soft-key strip.
                g.fillRect(0, 280, 240, 40);
                // Arrows appear only when the text is taller than 240 px, the same span the scroll
                // clamp uses. They blink between white and grey every 10 frames.
                if (helpHeight + 80 > 320) {
                    g.setColor(frameCounter % 20 < 10 ? 0xFFFFFF : 0x999999);

                    // The up arrow shows once the text has been scrolled at all.
                    if (listScroll < 0) {
                        g.fillTriangle(113, offsetHeight >> 1, 120, 1, 127, offsetHeight >> 1);
                    }
                    // The down arrow shows until the text is within one scrollStep of its lower
                    // limit. For example, with helpHeight 600 and step 16, it shows while
                    // listScroll is above -344.
                    if (listScroll > -(helpHeight - 240) + scrollStep) {
                        g.fillTriangle(113, 320 - (offsetHeight >> 1), 127, 320 - (offsetHeight >> 1), 120, 319);
                    }
                }
                g.drawImage(game.cancel, 240 - game.cancel.getWidth(), 320 - (game.cancel.getHeight()) - Seawar.offsetYSoftkey, 0);
                break;
            // ------
            case 5: // --> menú de acerca de
                g.drawImage(menuSoundImage, 0, 0, 20);
                int infoHeight; // altura para la información de versión

                infoHeight = TextRenderer.lineHeightsCopy[0];
                if (versionLines.length * TextRenderer.lineHeightsCopy[0] > 307) {
                    infoHeight = TextRenderer.lineHeightsCopy[0];
                }

                // Centres the version block vertically. For example, 9 lines of 16 px start at 160
                // - 72 = 88 and step down one line height each.
                int textY = 160 - ((versionLines.length * TextRenderer.lineHeightsCopy[0]) >> 1);
                for (int i = 0; i < versionLines.length; i++) {
                    TextRenderer.drawText(g, 0, versionLines[i], 120, textY, 3, -1);
                    textY += infoHeight;
                }
                g.drawImage(game.cancel, 240 - game.cancel.getWidth(), 320 - (game.cancel.getHeight()) - Seawar.offsetYSoftkey, 0);

                break;
            // ------
            case 6: // --> menú de opciones de idioma
                g.drawImage(menuSoundImage, 0, 0, 20);
                clipX = g.getClipX();
                clipY = g.getClipY();
                clipWidth = g.getClipWidth();
                clipHeight = g.getClipHeight();
                // During 4 frames of every 8, and only with more than one row, a white frame is
                // drawn behind the selected row. Row state 0 puts it at y 40 and state 2 at y 215,
                // each starting 5 px higher and 75 px tall.
                if ((frameCounter % 8) < 4 && optionCount > 1) {
                    //opciones enmarcadas - utilizable cuando hay opción seleccionable
                    int initialY = 0;
                    if (optionStates[selectedItem] == 0) {
                        initialY = 40;
                    } else if (optionStates[selectedItem] == 2) {
                        initialY = 215;
                    }
                    g.setColor(0xFFFFFF);
                    g.fillRect(21, initialY - 5, 198, 75);
                }
                // This loop draws the sound half-strip at y 40 and the browsed language name with
                // its bottom at y 280.
                for (int i = 0; i < optionCount; i++) {
                    // -->Recorta la imagen y permite mostrar la opción correspondiente
                    g.setClip(120 - (optionIcon.getWidth() >> 2), 0, optionIcon.getWidth() >> 1, 320);
                    // Uses the same half-window arithmetic as the sound screen, with scrollOffset
                    // choosing the label.
                    g.drawImage(optionIcon, scrollOffset * (-optionIcon.getWidth() >> 1)
                            + (120 - (optionIcon.getWidth() >> 2)), 40, 0);
                    // A full-screen clip lets the language name draw without being cut by the
                    // strip window.
                    g.setClip(0, 0, 240, 320);
                    g.drawImage(languageImages[selectedIndex], 120, 280, 33);

                }
                g.setClip(clipX, clipY, clipWidth, clipHeight);
                g.drawImage(game.cancel, 240 - game.cancel.getWidth(), 320 - (game.cancel.getHeight()) - Seawar.offsetYSoftkey, 0);
                break;
            // ------
            case 7: // --> menú de insertar nombre
                /**
                 * Insertar nombre <br>
                 * Se muestra la imagen de fondo, el texto de la flota lista,
                 * la barra y las letras introducidas.
                 */
                g.drawImage(personImage, 0, 0, 20);
                // Clip saved before the name bar and letters are drawn, and restored before the
                // soft-keys.
                clipX = g.getClipX();
                clipY = g.getClipY();
                clipWidth = g.getClipWidth();
                clipHeight = g.getClipHeight();
                // The bar is centred at y 256. The label sits 10 px above the bar's top edge.
                int textInsertNameYPos = 256 - ((barImage.getHeight() >> 1)) - 10; // 10 pixeles por encima de la barra
                //dibuja el texto "Inserte nombre"
                TextRenderer.drawText(g, 2, nameLabels[Seawar.savedValue], 120, textInsertNameYPos, 65, -1);
                //dibuja la barra
                g.drawImage(barImage, 120 - (barImage.getWidth() >> 1), 256 - (barImage.getHeight() >> 1), 0);
                //escribe el mensaje de que la flota ha sido colocada - readyMessages[Seawar.savedValue]
                int msgY = 106 - (TextRenderer.wrapLines(new String[]{readyMessages[Seawar.savedValue]}, new int[]{0}, 200, 1) * (TextRenderer.lineHeightsCopy[1]) >> 1);
                // msgY centres the wrapped ready message around y 106: wrapLines gives the line
                // count, which is multiplied by the line height of font 1 and halved. For example,
                // 2 lines of 20 px start at 86.
                TextRenderer.drawWrapped(g, 1, new String[]{readyMessages[Seawar.savedValue]}, new int[]{0}, 120, msgY, 210, TextRenderer.fontHeightsCopy[1], 3, 999, true);
                // escribe el nombre
                int letterInterval = barImage.getWidth() / 10;  // debe ser múltiplo de 2 para que quede uniforme
                // Eight slots of a tenth of the bar width, centred on x 120. With a 200 px bar the
                // interval is 20, the first letter sits at 50 and the eighth at 190.
                int letterX = 120 - (letterInterval << 2) + (letterInterval >> 1);
                // escribe el nombre
                for (int q = 0; q < nameLength; q++) {
                    // Each entered letter is drawn at its slot centre on the bar line.
                    TextRenderer.drawText(g, 1, "" + nameBuffer[q], letterX, 256, 3, -1);
                    letterX += letterInterval;

                }
                // pita el subrayado de la siguiente letra
                if (nameLength < 8 && frameCounter % 20 < 10) {
                    // While a slot is free, an underscore marks it during 10 frames out of every
                    // 20.
                    TextRenderer.drawText(g, 1, "_", letterX, 256, 3, -1);

                }
                g.setClip(clipX, clipY, clipWidth, clipHeight);
                // The accept soft-key is shown only once a letter exists. Confirming on an empty
                // name does nothing in the update code.
                if (nameLength > 0) {
                g.drawImage(game.accept, 0 + Seawar.offsetXSoftkeyLeft, 320 - (game.accept.getHeight()) - Seawar.offsetYSoftkey, 0);
                }
                g.drawImage(game.cancel, 240 - game.cancel.getWidth(), 320 - (game.cancel.getHeight()) - Seawar.offsetYSoftkey, 0);
                break;
            // ------
            case 8: // --> menú de zonas de juego
                /**
                 * Zonas de Juego <br>
                 * Se muestra la imagen de fondo y encima las coordenadas y el
                 * nombre de la zona seleccionada.
                 */
                final int CW = 120;
                // -*-*-*-*-*-*- Textos para el menu de zonas de juego -*-*-*
                g.drawImage(zoneImage, 0, 0, 20);
                // guarda los datos del caonvas
                savedColor = g.getColor();
                // The colour and font are saved so this screen's changes do not carry into later
                // drawing.
                savedFont = g.getFont();
                Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

                // Labels follow Seawar.savedValue: 0 Spanish, 1 English, 2 Portuguese. Any other
                // value leaves them empty and zones 1..3 null.
                String textLatitude = "", textLongitude = "", north = "", west = "", east = "";
                // Zone 0's name is the same in every language, so it is set before the language
                // branch.
                final String[] zones = new String[4];
                zones[0] = "FINISTERRE";
                // <-- PORTUGUES
                if (Seawar.savedValue == 2) {
                    textLatitude = "LATITUDR";
                    textLongitude = "LONGITUDR";

                    north = "NORTE";
                    west = "OESTE";
                    east = "LESTE";

                    zones[1] = "MAR DO NORTE";
                    zones[2] = "MAR MEDITERRÂNEO";
                    zones[3] = "MAR BÁLTICO";
                } else if (Seawar.savedValue == 1) {
                    textLatitude = "LATITUDE";
                    textLongitude = "LONGITUDE";

                    north = "NORTH";
                    west = "WEST";
                    east = "EAST";

                    zones[1] = "NORTH SEA";
                    zones[2] = "MEDITERRANEAN SEA";
                    zones[3] = "BALTIC SEA";

                } else if (Seawar.savedValue == 0) {
                    textLatitude = "LATITUD";
                    textLongitude = "LONGITUD";

                    north = "NORTE";
                    west = "OESTE";
                    east = "ESTE";

                    zones[1] = "MAR DEL NORTE";
                    zones[2] = "MAR MEDITERRANEO";
                    zones[3] = "MAR BALTICO";
                }
                // Coordinate strings are rebuilt on each paint, one latitude and longitude pair
                // per zone index, and coordSelection picks the pair shown.
                String[] LAT = new String[4];
                String[] LON = new String[4];
                LAT[0] = textLatitude + ":43º0'0''" + north;
                LON[0] = textLongitude + ":11º0'0''" + west;
                LAT[1] = textLatitude + ":55º0'0''" + north;
                LON[1] = textLongitude + ":4º0'0''" + east;
                LAT[2] = textLatitude + ":37º0'0''" + north;
                LON[2] = textLongitude + ":18º0'0''" + east;
                LAT[3] = textLatitude + ":57º0'0''" + north;
                LON[3] = textLongitude + ":20º0'0''" + east;

                //paints labels
                TextRenderer.drawText(g, 0, LAT[coordSelection], CW, 5, 257, -1); //latitude
                // The longitude line is drawn one line height below the latitude line, and the
                // zone name two lines below it.
                TextRenderer.drawText(g, 0, LON[coordSelection], CW, 5 + TextRenderer.lineHeightsCopy[0], 257, -1); //longitude
                // The selection rectangle blinks red and white every 5 ticks. highlightTimer
                // resets to 0 on each selection change, so a new choice starts red.
                g.setColor((highlightTimer % 10) < 5 ? 0xFF0000 : 0xFFFFFF);
                //marco rectángulo de la zona seleccionada
                g.drawRect(Layout.buttonRects[coordSelection][0], Layout.buttonRects[coordSelection][1], Layout.buttonRects[coordSelection][2], Layout.buttonRects[coordSelection][3]);
                // texto con el nombre de la zona a elegir
                TextRenderer.drawText(g, 0, zones[coordSelection], CW, 5 + (TextRenderer.lineHeightsCopy[0] << 1), 513, highlightTimer << 1);
                // Restores the colour and font saved at the start of this screen.
                g.setColor(savedColor); //restores current color
                g.setFont(savedFont);  //restores current font
                g.drawImage(game.accept, 0 + Seawar.offsetXSoftkeyLeft, 320 - (game.accept.getHeight()) - Seawar.offsetYSoftkey, 0);
                g.drawImage(game.cancel, 240 - game.cancel.getWidth(), 320 - (game.cancel.getHeight()) - Seawar.offsetYSoftkey, 0);

                break;
            // ------
            case 9: // --> menú de opciones de juego - Jugador / IA
                g.drawImage(menuSoundImage, 0, 0, 20);
                clipX = g.getClipX();
                clipY = g.getClipY();
                clipWidth = g.getClipWidth();
                clipHeight = g.getClipHeight();
                // The mode strip uses the same half-window scheme as the sound screen, with
                // modeSelection choosing player or machine.
                int optionX = 120 - (modeImage.getWidth() >> 2);
                int optionY = 320 - modeImage.getHeight() - 40;
                g.setClip(optionX, optionY, modeImage.getWidth() >> 1, modeImage.getHeight());
                g.drawImage(modeImage, modeSelection * (-modeImage.getWidth() >> 1)
                        + optionX, optionY, 20);
                g.setClip(clipX, clipY, clipWidth, clipHeight);

                g.drawImage(game.accept, 0 + Seawar.offsetXSoftkeyLeft, 320 - (game.accept.getHeight()) - Seawar.offsetYSoftkey, 0);
                g.drawImage(game.cancel, 240 - game.cancel.getWidth(), 320 - (game.cancel.getHeight()) - Seawar.offsetYSoftkey, 0);
                break;
            // ------

        }

    }

    // -----------------
    public final void run() {
        /**
         * EJECUTA El método run se ejecuta muchas veces por segundo, para ver
         * si se se ha pulsado alguna tecla y cargar las funciones para llamar
         * al resto de menus, pero también, y de forma recurrentemente se dedica
         * a llamar al método repaint, para pintar a intervalos rápidos.
         *
         * No se pinta en el menú de insertar nombre, que se repinta con cada
         * tecla pulsada.
         */
        frameDelta = 1;
        // Baseline for the first frame's timing.
        lastFrameTime = System.currentTimeMillis(); // exprimera vez, calcula el lastTime para el siguiente

        // Bucle de llamada a funciones
        while (!game.wantToExit) {

            // frameCounter drives the blinking and pulsing in paint(). screenTicks restarts at 0
            // in each show method.
            frameCounter++;
            screenTicks++;

            // Paint errors are caught so the loop keeps updating.
            try {
                // pintura del estado actual de menus. En el caso del menú insertar nombre se pinta automáticamente cada tecla pulsada
                if (game.leer() != 7) {
                    // Screen 7 is not repainted here; its update code repaints after each key, so
                    // the name bar is redrawn on input.
                    repaint();
                    // serviceRepaints waits until paint() returns, so drawing and the update below
                    // do not overlap within a cycle.
                    serviceRepaints(); // fuerza a pintar de inmediato el canvas
                }
            } catch (Exception e) {
            }

            // ----------------------------------------------------------------------
            // Acciones para cada estado del juego <-------- UPDATE
            // ----------------------------------------------------------------------
            try {
                // An exception anywhere in this switch jumps to the catch below, which also skips
                // MidiSoundManager.update() for that cycle.
                switch (game.leer()) {
                    case 0:  // Al inicio, espera unos segundos mostrando el logo inicial.
                        // The first cycle on screen 0 records the start time and reads the saved
                        // data once.
                        if (startTime == 0L) {
                            startTime = System.currentTimeMillis();
                            seawarReady = Seawar.loadSaved();
                        }
                        // After 3.6 s the logo gives way to the next screen.
                        if (System.currentTimeMillis() - startTime > 3600L) {
                            if (!seawarReady) {
                                screenTicks = 0;

                                //-----------------
                                // Crea las imágenes de los textos en cada idioma - desde este canvas
                                languageImages = new Image[Layout.languageCount];
                                try {
                                    // One image per language, in the order Spanish, English,
                                    // Portuguese. selectedIndex indexes this array.
                                    languageImages[0] = Image.createImage("/idioma_esp.png");
                                    languageImages[1] = Image.createImage("/idioma_eng.png");
                                    languageImages[2] = Image.createImage("/idioma_por.png");
                                } catch (Exception e) {
                                    Runtime.getRuntime().gc();
                                    showSoundOptions();
                                }
                                // ahora cambia a la siguiente pantalla en este mismo canvas - con la referencia global
                                game.cambiar(1);
                                // Asks for a repaint so the language screen appears without
                                // waiting for the next cycle.
                                repaint();

                            } else {
                                showSoundOptions();
                            }
                        }
                        if (Seawar.savedValue != 0) {

                            if (Seawar.savedValue == 1) {
                            } else if (Seawar.savedValue == 2) {
                            }
                        }
                        break;
                    // ---------------

                    case 1: // Menú de selección de idioma (hasta que el usuario no seleccione él no se empieza nada).

                        // Tapping the left half (x below 120) steps back and the right half steps
                        // forward. Each tap is consumed, so it moves only once.
                        if (consumeTouchInArea(0, 0, 120, 320 - bottomMargin, true, false)) {
                            System.out.println("TOCA IZQUIERDA");
                            selectedIndex--;
                        }
                        if (consumeTouchInArea(120, 0, 240, 320 - bottomMargin, true, false)) {
                            System.out.println("TOCA DERECHA");
                            selectedIndex++;
                        }
                        // Left or '4' steps back, right or '6' steps forward. The wrap below
                        // handles both key and touch steps.
                        if (consumeKey((byte) 2, true) || consumeKey((byte) 14, true)) {
                            selectedIndex--;
                        } else if (consumeKey((byte) 3, true) || consumeKey((byte) 16, true)) {
                            selectedIndex++;
                        }
                        // Wraps both ways, e.g. with 3 languages, 3 becomes 0 and -1 becomes 2.
                        if (selectedIndex == Layout.languageCount) {
                            selectedIndex = 0;
                        }
                        if (selectedIndex < 0) {
                            selectedIndex = Layout.languageCount - 1;
                        }
                        // Confirm accepts key -6, fire, '5' or a tap in the left soft-key area. It
                        // stores the language, then loads that language's sound-option strip.
                        if (consumeKey((byte) 5, true) || consumeKey((byte) 4, true) || consumeKey((byte) 15, true) || consumeSoftkey(0, true)) {
                            Seawar.savedValue = (byte) selectedIndex;
                            Seawar.saveData();
                            optionIcon = null;

                            if (selectedIndex == 0) {
                                optionIcon = Image.createImage("/opt_snd.png");
                            } else if (selectedIndex == 1) {
                                optionIcon = Image.createImage("/opt_sndI.png");
                            } else if (selectedIndex == 2) {
                                optionIcon = Image.createImage("/opt_sndP.png");
                            }
                            Seawar.saveData();
                            Runtime.getRuntime().gc();
                            showSoundOptions(); // pasa a las opciones de sonido
                        }
                        break;
                    // ---------------
                    case 2: // Menú de opciones - selección del modo de sonido
                        // Confirming turns music on when the left half (offset 0) is showing, then
                        // opens the main menu.
                        if (consumeKey((byte) 5, true) || consumeKey((byte) 4, true) || consumeKey((byte) 15, true) || consumeSoftkey(0, true)) {
                            MidiSoundManager.enabled = (scrollOffset == 0);
                            Runtime.getRuntime().gc();
                            showOptions();
                            // playSound runs after showOptions, so the chosen setting takes effect
                            // on arrival at the main menu.
                            playSound();
                        } else if (consumeKey((byte) 2, true) || consumeKey((byte) 14, true) || consumeKey((byte) 3, true) || consumeKey((byte) 16, true)) {
                            // Either arrow or '4'/'6' flips between the two halves.
                            scrollOffset = 1 - scrollOffset;
                        }
                        // The touch band runs from 40 px above the bottom of the strip's screen
                        // position down to y 280. Continuous mode keeps it true while the finger
                        // is held, so pressCount counts held frames and the half follows the
                        // finger.
                        if (consumeTouchInArea(0, 320 - optionIcon.getHeight() - 40, 240, 280, false, true)) {
                            wasPressed = true;
                            pressCount++;
                            scrollOffset = (touchX < 120) ? 0 : 1; // A izquierda o derecha
                        } else {
                            // When the hold ends, fewer than 5 frames (about half a second at 100
                            // ms each) confirms. A longer hold only selects the half.
                            if (!consumeTouch(false, true) && wasPressed) {
                                if (pressCount < (framesPerSecond >> 1)) {
                                    MidiSoundManager.enabled = (scrollOffset == 0);
                                    Runtime.getRuntime().gc();
                                    showOptions();
                                    playSound();
                                }
                            }
                            // Clears the hold state every cycle without a touch in the band, so
                            // the next press starts counting from 0.
                            wasPressed = false;
                            pressCount = 0;
                        }
                        break;
                    // ---------------
                    case 3:  // Menú de opciones - contiene las distintas opciones !que muestran un submenú particular
                        // Selección de las opciones del menú
                        if (consumeKey((byte) 2, true) || consumeKey((byte) 14, true) || consumeTouchInArea(0, 200, 60, 280, true, false)) {
                            // Left or '4', or the left touch zone (x 0..60, y 200..280), steps
                            // back. From 0 it lands on 4, because 5 is replaced at once.
                            if (menuSelection > 0) {
                                menuSelection--;
                            } else if (menuSelection == 0) {  // Al llegar al inicio comienza por final (no se muestra)
                                menuSelection = 5;
                                if (menuSelection == 5)
                                {
                                    menuSelection = 4;
                                }
                            }
                        }
                        // Right or '6', or the right touch zone (x 180..240, y 200..280), steps
                        // forward. From 4, the step to 5 is replaced by 0.
                        if (consumeKey((byte) 3, true) || consumeKey((byte) 16, true) || consumeTouchInArea(180, 200, 240, 280, true, false)) {
                            if (menuSelection < 5) {
                                menuSelection++;
                                if (menuSelection == 5) {
                                    menuSelection = 0;
                                }
                            } else if (menuSelection == 5) {
                                menuSelection = 0;
                            }
                        }
                        // Acción para cada posible elección del menu -> fin
                        if (consumeKey((byte) 5, true) || consumeKey((byte) 4, true) || consumeKey((byte) 15, true) || consumeSoftkey(0, true) || consumeTouchInArea(60, 200, 180, 280, true, false)) {
                            // opcion_menu is kept on game, so showOptions restores this row when
                            // the player comes back.
                            game.opcion_menu = menuSelection;
                            switch (game.opcion_menu) {
                                case 0:
                                    // Play goes through mode selection only when conf is set and
                                    // connect exists. The break leaves the switch, so name entry
                                    // is not also opened.
                                    if (game.conf && game.connect != null) {
                                        showModeMenu();
                                        break;
                                    }
                                    showNameEntry();
                                    break;
                                case 1:
                                    showLanguageMenu();
                                    break;
                                case 2:
                                    showHelp();
                                    break;
                                case 3:
                                    showAbout();
                                    break;
                                case 4:
                                    game.salir();
                                    break;
                                case 5:
                                    game.continuar();
                                    break;
                                default:
                                    break;
                            }
                        }
                        // Key -7 or the right soft-key area leaves through game.salir().
                        if (consumeKey((byte) 6, true) || consumeSoftkey(1, true)) {
                            game.salir();
                        }
                        break;
                    // ---------------
                    case 4: // Menú de ayuda
                        // Key -7 or the right soft-key area returns to the main menu.
                        if (consumeKey((byte) 6, true) || consumeSoftkey(1, true)) {
                            showOptions();
                        }
                        // Scroll Up
                        if (consumeKey((byte) 0, true) || consumeKey((byte) 12, true)) {
                            // Key scrolling stops any inertia. Up or '2' moves the text down one
                            // line, and the clamp below stops it at 0.
                            scrollVelocity = 0;
                            listScroll += scrollStep;
                            menuDirty = true;
                        }
                        // Scrol Down
                        if (consumeKey((byte) 1, true) || consumeKey((byte) 18, true)) {
                            // Down or '8' moves up one line only while the text is more than one
                            // step above its lower limit.
                            scrollVelocity = 0;
                            if (listScroll > -(helpHeight - 240) + scrollStep) {
                                listScroll -= scrollStep;
                                menuDirty = true;
                            }
                        }
                        //  scroll touch activado si arrastramos dedo por la pantalla táctil
                        if (consumeTouch(false, true)) {
                            // While dragging, the text follows the finger's vertical movement, and
                            // the last delta becomes the release velocity.
                            if (lastTouchY != touchY) {
                                listScroll += touchY - lastTouchY;
                                scrollVelocity = touchY - lastTouchY;
                                lastTouchY = touchY;
                            }
                        } else {
                            // After release the text keeps moving and slows by one pixel per
                            // cycle. For example, a velocity of 6 adds 6+5+4+3+2+1 = 21 px.
                            if (scrollVelocity != 0) {
                                listScroll += scrollVelocity; //simulates inertial scroll
                            }
                            if (scrollVelocity > 0) {
                                scrollVelocity--;
                                if (scrollVelocity < 0) {
                                    scrollVelocity = 0;
                                }
                                menuDirty = true;
                            }
                            if (scrollVelocity < 0) {
                                scrollVelocity++;
                                if (scrollVelocity > 0) {
                                    scrollVelocity = 0;
                                }
                                menuDirty = true;
                            }
                        }
                        // The top clamp runs first, then the bottom one. For example, helpHeight
                        // 600 keeps listScroll within -360..0.
                        if (listScroll > 0) {
                            listScroll = 0;
                        }
                        if (listScroll < -(helpHeight - 240)) {
                            listScroll = -(helpHeight - 240);
                        }
                        break;
                    // ---------------
                    case 5: // Muestra la versión del juego y el Copyright
                        lastKeyTime = System.currentTimeMillis();
                        // blinkTimer counts in steps of 3 and wraps after 550.
                        if (blinkTimer < 550) {
                            blinkTimer += 3;
                        } else {
                            blinkTimer = 0;
                        }

                        // Key -7 or a tap anywhere returns to the main menu. The tap is consumed.
                        if (consumeKey((byte) 6, true) || consumeTouch(true, false)) {
                            showOptions();
                        }
                        break;
                    // ---------------
                    case 6: // Menú de idiomas
                        // Leaving saves the language being browsed, so browsing alone changes the
                        // setting.
                        if (consumeKey((byte) 6, true) || consumeSoftkey(1, true)) {
                            Seawar.savedValue = (byte) selectedIndex;
                            Seawar.saveData();
                            showOptions();
                        } else if (consumeKey((byte) 0, true) || consumeKey((byte) 12, true)) {
                            // Up or '2' selects the sound row and marks the selected row with
                            // state 0, which also moves the highlight frame to y 40.
                            selectMode = SEL_ITEM;
                            optionStates[selectedItem] = 0;
                        } else if (consumeKey((byte) 1, true) || consumeKey((byte) 18, true)) {
                            // Down or '8' selects the language row and marks it with state 2,
                            // which moves the highlight frame to y 215.
                            selectMode = SEL_IMAGE;
                            optionStates[selectedItem] = 2;
                        }
                        switch (selectMode) {
                            case SEL_ITEM:
                                // On the sound row, either side key flips the half and plays or
                                // stops the music at once.
                                if (consumeKey((byte) 2, true) || consumeKey((byte) 14, true) || consumeKey((byte) 3, true) || consumeKey((byte) 16, true)) {
                                    if (optionStates[selectedItem] == 0) {
                                        scrollOffset = 1 - scrollOffset;
                                        MidiSoundManager.enabled = (scrollOffset == 0);
                                        playSound();
                                    }
                                }
                                break;
                            case SEL_IMAGE:
                                // On the language row, the side keys browse languages. The wrap
                                // below keeps the index in range.
                                if (consumeKey((byte) 2, true) || consumeKey((byte) 14, true)) {
                                    selectedIndex--;
                                } else if (consumeKey((byte) 3, true) || consumeKey((byte) 16, true)) {
                                    selectedIndex++;
                                }
                                break;
                        }
                        if (selectedIndex == Layout.languageCount) {
                            selectedIndex = 0;
                        }
                        if (selectedIndex < 0) {
                            selectedIndex = Layout.languageCount - 1;
                        }
                        // The sound strip is reloaded every cycle to match selectedIndex, so its
                        // labels follow the language being browsed.
                        optionIcon = null;
                        if (selectedIndex == 0) {
                            optionIcon = Image.createImage("/opt_snd.png");
                        } else if (selectedIndex == 1) {
                            optionIcon = Image.createImage("/opt_sndI.png");
                        } else if (selectedIndex == 2) {
                            optionIcon = Image.createImage("/opt_sndP.png");
                        }
                        Runtime.getRuntime().gc();

                        // Selección de opción de idioma por botón
                        int localY = 0;  // variable local que contiene el valor de Y inicial del grupo de opciones a dibujar.
                        // The screen is split into optionCount + 1 bands. With two rows the step
                        // is 106, so the rows are centred at y 106 and 212.
                        int step = 320 / (optionCount + 1);
                        localY = step;
                        for (int c = 0; c < optionCount; c++) {

                            if (optionStates[c] == 0) {
                                // A sound row (state 0) selects itself, and the touched side picks
                                // the half, left for x below 120.
                                if (consumeTouchInArea(0, localY - (optionIcon.getHeight() >> 1), 240, localY + (optionIcon.getHeight() >> 1), false, true)) {
                                    selectedItem = c;
                                    int newOffset = (touchX < 120) ? 0 : 1;
                                    if (newOffset != scrollOffset) // Cuando se pulsa sobre el lado contrario al seleccionado
                                    {
                                        scrollOffset = newOffset;
                                    }
                                }
                            } else if (optionStates[c] == 1) {
                                // A mode row (state 1) uses the mode strip's height for its band
                                // and sets modeSelection from the touched side.
                                if (consumeTouchInArea(0, localY - (modeImage.getHeight() >> 1), 240, localY + (modeImage.getHeight() >> 1), false, true)) {
                                    selectedItem = c;
                                    int newOffset = (touchX < 120) ? 0 : 1;
                                    if (newOffset != modeSelection) // Cuando se pulsa sobre el lado contrario al seleccionado
                                    {
                                        modeSelection = newOffset;
                                    }
                                }
                            }
                            localY += step;
                        }
                        break;
                    // ---------------
                    case 7:  // Insertar nombre (sobre la foto del fondo)
                        if (consumeKey((byte) 5, true) || consumeKey((byte) 4, true) || consumeSoftkey(0, true)) {
                            // Confirm works only with at least one letter. All eight slots are
                            // copied, including trailing spaces.
                            if (nameLength > 0) {
                                for (int d = 0; d < 8; d++) {
                                    game.user[d] = nameBuffer[d];
                                }
                                Runtime.getRuntime().gc();
                                // With modo 1 the game starts straight away; otherwise the zone
                                // menu comes next.
                                if (game.modo == 1) {
                                    game.empezar();
                                } else {
                                    showZoneMenu();
                                }
                                // The background photo is dropped once this screen is left.
                                personImage = null; // libera la memoria
                                lastChar = 0;
                            }
                        } else if (consumeKey((byte) 2, true) || consumeKey((byte) 8, true) || consumeKey((byte) 9, true)) {
                            // Left, '*' or key -8 blanks the last letter. Setting lastKey to -1
                            // makes the next digit open a new slot.
                            if (nameLength > 0) {
                                nameBuffer[nameLength - 1] = ' ';
                                if (nameLength > 0) {
                                    nameLength--;
                                }
                                lastChar = 0;
                                lastKey = -1;
                                repaint();
                                serviceRepaints();
                            }
                        } else if (consumeKey((byte) 6, true) || consumeSoftkey(1, true)) {
                            // Key -7 or the right soft-key area returns to the main menu without
                            // saving the name.
                            personImage = null;
                            showOptions();
                            lastChar = 0;
                        }
                        // Digits 2..9 set key bits 12..19, so keyCode 0..7 indexes keyLetters: '2'
                        // gives ABC and '9' gives WXYZ.
                        int keyCode = -1;
                        if (consumeKey((byte) 12, true)) {
                            keyCode = 0;
                        } else if (consumeKey((byte) 13, true)) {
                            keyCode = 1;
                        } else if (consumeKey((byte) 14, true)) {
                            keyCode = 2;
                        } else if (consumeKey((byte) 15, true)) {
                            keyCode = 3;
                        } else if (consumeKey((byte) 16, true)) {
                            keyCode = 4;
                        } else if (consumeKey((byte) 17, true)) {
                            keyCode = 5;
                        } else if (consumeKey((byte) 18, true)) {
                            keyCode = 6;
                        } else if (consumeKey((byte) 19, true)) {
                            keyCode = 7;
                        }
                        if (keyCode != -1) {
                            // A different digit opens a new slot, or reuses the last one once 8
                            // are filled, starting at that group's first letter.
                            if (keyCode != lastKey) {
                                tapCount = 0;
                                lastKey = keyCode;
                                if (nameLength < 8) {
                                    nameLength++;
                                }
                            } else {
                                // The same digit within 1000 ms cycles the letter in place. After
                                // a longer pause it opens a new slot starting again at the first
                                // letter.
                                keyInterval = System.currentTimeMillis() - lastKeyTime;
                                if (keyInterval <= 1000) {
                                    tapCount++;
                                } else {
                                    tapCount = 0;
                                    if (nameLength < 8) {
                                        nameLength++;
                                    }
                                }
                                // Wraps after the group's last letter, e.g. four quick presses of
                                // '2' go A, B, C, A.
                                if (tapCount >= keyLetters[keyCode].length()) {
                                    tapCount = 0;
                                }
                            }
                            // For example, '2' pressed twice quickly writes A into slot 0 and then
                            // overwrites it with B; a later '3' writes D into slot 1.
                            nameBuffer[nameLength - 1] = keyLetters[keyCode].charAt(tapCount);
                            // The time is stored for every letter, so the one-second window is
                            // measured from the last press.
                            lastKeyTime = System.currentTimeMillis();
                            repaint();
                            serviceRepaints();
                        }
                        break;
                    // ---------------
                    case 8:  // Menú de zonas de juego
                        // Drives the red and white blink of the selected zone's rectangle.
                        highlightTimer++;
                        if (consumeKey((byte) 2, true) || consumeKey((byte) 14, true)) {
                            // Adding 4 before the modulo keeps the result positive, so 0 - 1 wraps
                            // to 3.
                            coordSelection = (coordSelection - 1 + 4) % 4;
                            highlightTimer = 0;
                        }
                        if (consumeKey((byte) 3, true) || consumeKey((byte) 16, true)) {
                            // Stepping right from 3 wraps to 0.
                            coordSelection = (coordSelection + 1 + 4) % 4;
                            highlightTimer = 0;
                        }
                        // Confirming starts the match through game.iniciarJuego().
                        if (consumeKey((byte) 5, true) || consumeKey((byte) 4, true) || consumeKey((byte) 15, true) || consumeSoftkey(0, true)) {
                            Runtime.getRuntime().gc();
                            game.iniciarJuego();
                        }
                        // Going back reopens name entry, which clears game.user and game.rival.
                        if (consumeKey((byte) 6, true) || consumeSoftkey(1, true)) {
                            showNameEntry();
                        }
                        // Each zone's touch box runs from one rectangle width and height before
                        // its origin to three after it. For example, x 50 and w 10 accept touches
                        // with x between 40 and 80.
                        for (int f = 0; f < Layout.buttonRects.length; f++) {
                            if (consumeTouchInArea(
                                    Layout.buttonRects[f][0] - Layout.buttonRects[f][2],
                                    Layout.buttonRects[f][1] - Layout.buttonRects[f][3],
                                    Layout.buttonRects[f][0] + (Layout.buttonRects[f][2] * 3),
                                    Layout.buttonRects[f][1] + (Layout.buttonRects[f][3] * 3),
                                    false, true)
                                    && coordSelection != f) {
                                coordSelection = f;
                                highlightTimer = 0;
                            }
                        }
                        break;
                    case 9:  // Opciones para el modo de juego segun el idioma: Jugador/ Máquina
                        // Confirming stores the chosen mode in game.modo and goes on to name
                        // entry.
                        if (consumeKey((byte) 5, true) || consumeKey((byte) 4, true) || consumeKey((byte) 15, true) || consumeSoftkey(0, true)) {
                            game.modo = modeSelection;
                            Runtime.getRuntime().gc();
                            showNameEntry();
                        } else if (consumeKey((byte) 6, true) || consumeSoftkey(1, true)) {
                            Runtime.getRuntime().gc();
                            showOptions();
                        } else if (consumeKey((byte) 2, true) || consumeKey((byte) 14, true) || consumeKey((byte) 3, true) || consumeKey((byte) 16, true)) {
                            // Either side key flips between the two modes.
                            modeSelection = 1 - modeSelection;
                        }
                        // Touch uses the same hold-and-tap scheme as the sound screen: a release
                        // within 5 frames confirms.
                        if (consumeTouchInArea(0, 320 - modeImage.getHeight() - 40, 240, 280, false, true)) {
                            wasPressed = true;
                            pressCount++;
                            modeSelection = (touchX < 120) ? 0 : 1; // A izquierda o derecha
                        } else {
                            if (!consumeTouch(false, true) && wasPressed) {
                                if (pressCount < (framesPerSecond >> 1)) {
                                    game.modo = modeSelection;
                                    Runtime.getRuntime().gc();
                                    showNameEntry();
                                }
                            }
                            wasPressed = false;
                            pressCount = 0;
                        }
                        break;
                    default:

                }
                // Actualiza el motor de sonido
                MidiSoundManager.update();
            } catch (Exception e) {

            }
            // ------------------------------------> END UPRADE
            // ----------------------------------------------------------------------
            // CALCULA EL TIEMPO QUE HA PASADO
            currentTime = System.currentTimeMillis();
            // Whole frames elapsed, capped at 5. For example, 250 ms gives 2 and advances
            // lastFrameTime by 200, so the extra 50 ms carries into the next cycle.
            frameDelta = (int) ((currentTime - lastFrameTime) / frameMillis);  // frames transcurridos, limitado a 5
            if (frameDelta > 5) {
                frameDelta = 5;
            }
//-------------------
            // ESPERA TICK. Si se dibuja en menos de tic, espera
            if (frameDelta == 0) {
                // A cycle shorter than one frame is treated as a single frame, and the loop yields
                // until 100 ms have passed since lastFrameTime.
                frameDelta = 1;
                while (System.currentTimeMillis() - lastFrameTime < frameMillis) {
                    Thread.yield();
                }
            }
            try {
                // A short sleep lets other threads, including the event and paint callbacks, run
                // every cycle.
                Thread.sleep(5L);
            } catch (InterruptedException e) {
            }

            // Advancing by whole frames, not to the current time, keeps leftover milliseconds for
            // the next cycle. After a long stall, each cycle catches up at most 5 frames.
            lastFrameTime += frameDelta * frameMillis;
        } // END DE BUCLE

    }

    /**
     * Schedules track 0 when music is enabled, otherwise stops playback. Used after the sound
     * setting changes and when the canvas reappears on the main menu.
     */
    private static void playSound() {
        if (MidiSoundManager.enabled) {
            MidiSoundManager.scheduleTrack((byte) 0, false, 100);
        } else {
            MidiSoundManager.stop();
        }
    }

    // Selección de secciones del menú -- Activa los distintos modos de selección segun la tecla pulsada
    private static final int SEL_ITEM = 0;
    /**
     * Value of selectMode when the language row is active.
     */
    private static final int SEL_IMAGE = 1;
    /**
     * Row of the language options screen that touch or the highlight refers to.
     */
    private int selectedItem;
    /**
     * Number of rows on the language options screen. The highlight frame is drawn only when it is
     * greater than 1.
     */
    private int optionCount;
    /**
     * Per-row kind on the language options screen: 0 is the sound row, 2 the language row, and 1 a
     * row whose touch band follows the mode strip.
     */
    private int[] optionStates;
    /**
     * Y at which the help text starts before scrolling.
     */
    private static int listTopOffset = 40;
    // Helps texts
    private static int helpHeight;
    // Textos para insertar el nombre
    private static final String[] readyMessages = new String[]{
        "Su flota esta lista para el combate, Almirante", "Your fleet is ready for battl,e Admiral", "Sua frota está pronta para o combate, Almirante"
    };
    /**
     * Name-entry label, indexed by Seawar.savedValue like readyMessages.
     */
    private static final String[] nameLabels = new String[]{
        "Inserte nombre:", "Insert name:", "Inserir nome:"
    };
    private static int highlightTimer;              // Contador de parpadeo de un rectángulo rojo -> ayuda menú zonas de juego.
    /**
     * Held-key mask. Bits 0..4 are up, down, left, right and fire; 5 and 6 are key codes -6 and
     * -7; 7 is '#', 8 '*', 9 key code -8; 10..19 are digits 0..9. consumeKey(n) tests bit n.
     */
    private static int keyBits;
    /**
     * Set to 0 whenever input is reset or name entry is left.
     */
    private static char lastChar;

    // -----------------

    public final void showOptions() {
        /**
         * MUESTRA OPCIONES Carga las imágenes del menú de opciones en el
         * idioma actual y cambia a ese menú.
         */
        screenTicks = 0;

        // Carga las imágenes de los nuevos textos. Menu de opciones
        try {
            // The main-menu background is loaded once and kept until name entry drops it.
            if (seawarImage == null) {
                seawarImage = Image.createImage("/seawar.png");
            }
            // Loads the label strip for the current language. Any other language value leaves it
            // null.
            optionsImage = null;
            if (Seawar.savedValue == 0) {
                optionsImage = Image.createImage("/opciones.png");
            } else if (Seawar.savedValue == 1) {
                optionsImage = Image.createImage("/opcionesI.png");
            } else if (Seawar.savedValue == 2) {
                optionsImage = Image.createImage("/opcionesP.png");
            }
        } catch (Exception e) {
            System.out.println("No se puede cargar la imagen del menú " + e.toString());
        }

        // Libera memoria
        menuSoundImage = null;
        // Images used only by the earlier screens are released before the menu opens.
        languageImages = null;
        logoImage = null;
        Runtime.getRuntime().gc();
        // Muestra el menú
        try {
            // If a battle canvas exists and game.fin is not set, its showQuitPrompt runs before
            // the menu opens.
            if (game.battleCanvas != null && !game.fin) {
                game.battleCanvas.showQuitPrompt();
            }
            game.cambiar(3);
            // With game.valor set, the menu opens on row 4 and the flag is cleared; otherwise the
            // last chosen row is restored.
            if (game.valor) { // Ser ha pulsado en continuar
                menuSelection = 4;
                game.valor = false;
            } else {  // Se entra al menú desde otra pantalla
                menuSelection = game.opcion_menu;
            }
        } catch (Exception e) {
            // If switching fails, the whole routine is run again.
            showOptions();
        }
        repaint();
    }

    // -----------------

    private void showHelp() {
        /**
         * MUESTRA AYUDA - Menú de instrunciones No se carga ninguna imagen.
         * Se calcula la altura del texto para el scroll.
         */
        screenTicks = 0;

        // Diagnostic output of the help data sizes before the text height is measured.
        System.out.println("helpTexts.length es " + helpTexts.length);
        System.out.println("Seawar.savedValue es " + Seawar.savedValue);
        System.out.println("TextRenderer.fontHeightsCopy.length es " + TextRenderer.fontHeightsCopy.length);
        System.out.println("Fuente pequeña: 0");

        try {
            // Text height is the wrapped line count at 200 px times the font 0 height. For
            // example, 30 lines of 16 px give 480, so the text can scroll by 240.
            helpHeight = TextRenderer.wrapLines(helpTexts[Seawar.savedValue], helpColors, 200, 0) * TextRenderer.fontHeightsCopy[0];
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Each visit starts at the top of the text.
        listScroll = 0;
        try {
            game.cambiar(4);
        } catch (Exception e) {
            Runtime.getRuntime().gc();
            showHelp();
            e.printStackTrace();
        }
        // Marks the help text for drawing on the next paint.
        menuDirty = true;
    }

    // -----------------
    // MUESTRA ACERCA DE - versión y copyright
    private void showAbout() {

        /**
         * Carga la imagen de fondo si no está cargada y cambia de menú.
         */
        screenTicks = 0;

        try {
            // The background is loaded only if an earlier screen released it.
            if (menuSoundImage == null) {
                menuSoundImage = Image.createImage("/menusonido.png");
            }
            game.cambiar(5);
        } catch (Exception e) {
            Runtime.getRuntime().gc();
            showAbout();
        }
        repaint();
    }

    // -----------------
    private void showZoneMenu() {

        /**
         * MUESTRA MENÚ DE ZONAS DE JUEGO
         */
        screenTicks = 0;

        try {
            // This screen needs no new images, since zoneImage is loaded in start().
            game.cambiar(8);
        } catch (Exception e) {
            Runtime.getRuntime().gc();
            showZoneMenu();
        }
        repaint();
    }

    // -----------------
    private void showSoundOptions() {

        /**
         * OPCIONES DE SONIDO - 1ª pantalla de Seawar, tras la imagen inicial
         */
        screenTicks = 0;
        // Clears any unfinished hold, so a touch left over from the previous screen cannot confirm
        // here.
        pressCount = 0;
        wasPressed = false;

        try {
            // Chooses the sound strip for the saved language. A failure retries through this same
            // method.
            if (Seawar.savedValue == 0) {
                optionIcon = Image.createImage("/opt_snd.png");
            } else if (Seawar.savedValue == 1) {
                optionIcon = Image.createImage("/opt_sndI.png");
            } else if (Seawar.savedValue == 2) {
                optionIcon = Image.createImage("/opt_sndP.png");
            }
            System.out.println("Se ha cargado la imagen options del lenguaje " + Seawar.savedValue);
            game.cambiar(2); // Estado del juego-> menú sonido móvil
        } catch (Exception e) {
            Runtime.getRuntime().gc();
            showSoundOptions();
        }
        repaint();
    }

    // -----------------
    private void showLanguageMenu() {
        /**
         * MUESTRA MENÚ IDIOMAS - El usuario efectúa un cambio de idioma
         */
        screenTicks = 0;

        // The sound row starts selected, and the browsed language starts at the saved one.
        selectedItem = 0;
        selectedIndex = Seawar.savedValue;
        optionStates = new int[2];
        // Two rows: row 0 is the sound row and row 1 the language row.
        optionCount = 2;
        optionStates[0] = 0;
        optionStates[1] = 2;

        try {
            if (menuSoundImage == null) {
                menuSoundImage
                        = Image.createImage("/menusonido.png");
            }
            // The language names are reloaded here because showOptions released them.
            languageImages = new Image[Layout.languageCount];
            languageImages[0] = Image.createImage("/idioma_esp.png");
            languageImages[1] = Image.createImage("/idioma_eng.png");
            languageImages[2] = Image.createImage("/idioma_por.png");
            if (Seawar.savedValue == 0) {
                optionIcon = Image.createImage("/opt_snd.png");
            } else if (Seawar.savedValue == 1) {
                optionIcon = Image.createImage("/opt_sndI.png");
            } else if (Seawar.savedValue == 2) {
                optionIcon = Image.createImage("/opt_sndP.png");
            }
            game.cambiar(6);
        } catch (Exception e) {
            Runtime.getRuntime().gc();
            showSoundOptions();
        }
        repaint();
    }

    // -----------------
    //Acciones de la clase para insertar el nombre
    private void showNameEntry() {
        /**
         * MUESTRA INSERTAR NOMBRE
         *
         * Carga la imagen pedida para ello y llama para cambiar al menú
         * correspondiente
         */
        screenTicks = 0;
        // Music stops and the menu images are released before the photo background loads.
        MidiSoundManager.stop();
        seawarImage = null;
        optionsImage = null;
        Runtime.getRuntime().gc();

        // Both player names are blanked before a new name is typed.
        for (int x = 0; x < 8; x++) {
            game.user[x] = ' ';
            game.rival[x] = ' ';
        }
        // Clears held keys, so the key that opened this screen is not read as a letter.
        resetInput();
        try {
            if (personImage == null) {
                personImage = Image.createImage("/persona.png");
            }
            game.cambiar(7);
        } catch (Exception e) {
            Runtime.getRuntime().gc();
            showNameEntry();
        }
        // The update loop does not paint screen 7, so the first frame is drawn here and waits for
        // completion.
        repaint();
        serviceRepaints();
    }

    // -----------------
    private void showModeMenu() {
        // Sets game.cruz and loads the background if needed before switching to screen 9.
        screenTicks = 0;

        try {
            game.cruz = true;
            if (menuSoundImage == null) {
                menuSoundImage = Image.createImage("/menusonido.png");
            }
            game.cambiar(9);
        } catch (Exception e) {
            Runtime.getRuntime().gc();
            showModeMenu();
        }
        repaint();                // Repinta
    }

    // FUNCIONES DE USO PARA TECLADO
    private static void resetInput() {
        // Clears every held-key bit.
        keyBits = 0;
        lastChar = 0;
    }

    /**
     * Synchronized with keyReleased and consumeKey, so setting and clearing bits do not interleave
     * with the loop thread.
     */
    public final synchronized void keyPressed(int keyCode) {
        int action = 0; // estado de la pulsación de tecla
        try {
            // getGameAction throws IllegalArgumentException for key codes that are not valid;
            // action then stays 0.
            action = getGameAction(keyCode);
        } catch (Exception e) {
        }

        // Raw codes are checked first and return early. A digit therefore sets only its own bit,
        // never the game-action bit it may also map to.
        switch (keyCode) {
            case -6:
                keyBits |= 32;
                return;
            case -7:
                keyBits |= 64;
                return;
            case '#':
                keyBits |= 128;
                return;
            case '*':
                keyBits |= 256;
                return;
            case -8:
                keyBits |= 512;
                return;
            case '0':
                keyBits |= 1024;
                return;
            case '1':
                keyBits |= 2048;
                return;
            case '2':
                keyBits |= 4096;
                return;
            case '3':
                keyBits |= 8192;
                return;
            case '4':
                keyBits |= 16384;
                return;
            case '5':
                keyBits |= 32768;
                return;
            case '6':
                keyBits |= 65536;
                return;
            case '7':
                keyBits |= 131072;
                return;
            case '8':
                keyBits |= 262144;
                return;
            case '9':
                keyBits |= 524288;
                return;
            default:
        }
        // Any other key falls through to its game action: directions set bits 0..3 and fire sets
        // bit 4.
        if (action == UP) {
            keyBits |= 1;
        } else if (action == DOWN) {
            keyBits |= 2;
        } else if (action == LEFT) {
            keyBits |= 4;
        } else if (action == RIGHT) {
            keyBits |= 8;
        } else if (action == FIRE) {

            if (keyCode != KEY_NUM5) {
                keyBits |= 16;
            }
        }

    }

    public final synchronized void keyReleased(int keyCode) {
        int action = 0;
        try {
            action = getGameAction(keyCode);
        } catch (Exception e) {
        }

        switch (keyCode) {
            case -6:
                // -33 is ~32, which clears bit 5. Each case clears the bit that the matching
                // keyPressed case set.
                keyBits &= -33;
                return;
            case -7:
                keyBits &= -65;
                return;
            case '#':
                keyBits &= -129;
                return;
            case '*':
                keyBits &= -257;
                return;
            case -8:
                keyBits &= -513;
                return;
            case '0':
                keyBits &= -1025;
                return;
            case '1':
                keyBits &= -2049;
                return;
            case '2':
                keyBits &= -4097;
                return;
            case '3':
                keyBits &= -8193;
                return;
            case '4':
                keyBits &= -16385;
                return;
            case '5':
                keyBits &= -32769;
                return;
            case '6':
                keyBits &= -65537;
                return;
            case '7':
                keyBits &= -131073;
                return;
            case '8':
                keyBits &= -262145;
                return;
            case '9':
                keyBits &= -524289;
                return;
            default:
        }
        if (action == UP) {
            // -2, -3, -5 and -9 clear bits 0..3, and -17 clears fire's bit 4.
            keyBits &= -2;
        } else if (action == DOWN) {
            keyBits &= -3;
        } else if (action == LEFT) {
            keyBits &= -5;
        } else if (action == RIGHT) {
            keyBits &= -9;
        } else if (action == FIRE) {
            if (keyCode != KEY_NUM5) {
                keyBits &= -17;
            }
        }
    }

    // Comprueba si el bit de la tecla está activo y lo consume
    private synchronized boolean consumeKey(byte keyCode, boolean justPressed) {
        // A set bit is cleared by the XOR, so a held key acts once per press; the bit returns only
        // on the next keyPressed.
        boolean pressed = (keyBits & 1 << keyCode) != 0;
        if (pressed) {
            keyBits ^= 1 << keyCode;
        }
        return pressed;
    }

    // PARA TRABAJAR EN LA PANTALLA TÁCTIL
    protected final void pointerPressed(int x, int y) {
        // A new press records the position as the drag origin and restarts the drag count.
        touchState = 1;
        touchX = x;
        touchY = y;
        lastTouchY = y;
        dragCount = 0;
    }

    protected final void pointerDragged(int x, int y) {
        // Each drag updates the position and counts one more drag event.
        touchState = 2;
        touchX = x;
        touchY = y;
        dragCount++;
    }

    protected final void pointerReleased(int x, int y) {
        // Release keeps the last position but clears the state, so no helper reports a touch
        // afterwards.
        touchState = 0;
        dragCount = 0;
    }

    /**
     * Reports a touch while pressed, during the first 4 drag events, or during any drag when
     * continuousTouch is set. All three need touch to be enabled.
     */
    private static boolean consumeTouch(boolean clearLastChar, boolean continuousTouch) {
        /**
         * COMPRUEBA SI SE HA PULSADO EL TOUCH
         *
         * Parameters: continuousTouch - valdrá true en submenús que repitan las
         * pulsaciones automáticamente. Si el primer parámetro es true y
         * continuousTouch es false, la pulsación se consume.
         */

        boolean touch = ((touchState == 1) || (touchState == 2 && dragCount < 5) || (touchState == 2 && continuousTouch)) && touchEnabled;
        // Only one-shot checks that ask for it consume the touch. Continuous checks leave it
        // active so a held finger keeps reporting.
        if (touch && clearLastChar && !continuousTouch) {
            touchState = 0;
        }
        return touch;
    }

    /**
     * Same rule as consumeTouch, limited to a box with exclusive edges. For example, (0,0,120,300)
     * accepts x 1..119 and y 1..299.
     */
    private static boolean consumeTouchInArea(int x1, int y1, int x2, int y2, boolean clearLastChar, boolean continuousTouch) {
        /**
         * COMPRUEBA SI SE HA PULSADO EL TOUCH DENTRO DEL ÁREA INDICADA
         */

        boolean touch = ((touchState == 1) || (touchState == 2 && dragCount < 5) || (touchState == 2 && continuousTouch))
                && touchEnabled
                && touchX > x1
                && touchX < x2
                && touchY > y1
                && touchY < y2;
        // A one-shot hit consumes the touch, so a later check in the same cycle sees nothing.
        if (touch && clearLastChar && !continuousTouch) {
            touchState = 0;
        }
        return touch;
    }
    // Pulsación táctil de las softkeys (0 izquierda, 1 derecha)

    private static boolean consumeSoftkey(int n, boolean clearLastChar) {
        // The left soft-key area is x 2..59 and the right is x 181..239, both with y 281..319. A
        // drag reads as a press only before its fifth event.
        boolean pressed = false;
        if (touchEnabled) {
            if ((touchState == 1) || (touchState == 2 && dragCount < 5)) {
                if (n == 0 && touchX > 1 && touchX < 60 && touchY > 280 && touchY < 320) {
                    // Setting dragCount to 5 stops the same drag from reading as a fresh tap.
                    dragCount = 5;
                    pressed = true;
                }
                if (n == 1 && touchX > 180 && touchX < 240 && touchY > 280 && touchY < 320) {
                    dragCount = 5;
                    pressed = true;
                }
            }
            if (pressed) {
                // A hit clears the state so other checks in the same cycle do not react to it.
                touchState = 0;
            }
        }
        return pressed;
    }

    // ----------------------------------------------------------------------
    // MIDP listeners
    // ----------------------------------------------------------------------
    protected final void hideNotify() {
        /**
         * ESCUCHADOR MIDP Al ocultarse el canvas detiene el sonido
         */
        MidiSoundManager.stop();
    }

    // -----------------

    protected final void showNotify() {
        /**
         * ESCUCHADOR MIDP Al mostrarse el canvas fuerza el redibujado y, en el
         * menú principal, reanuda el sonido
         */
        menuDirty = true;
        // When the canvas comes back on the main menu, music follows the current sound setting
        // again.
        if (game.leer() == 3) { //igual al menu
            playSound();
        }
    }
// ----------------------------------------------------------------------
// end of BattleCanvas
// ----------------------------------------------------------------------

}
