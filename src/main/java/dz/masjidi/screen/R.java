package dz.masjidi.screen;

/**
 * Classe de Ressources de l'application
 *
 */
public final class R {

    /**
     * Classe gérant l'accès aux ressources XML
     *
     */
    public static final class xml {
        /**
         * Identifiant de la configuration de l'administrateur de l'appareil
         */
        public static final int device_admin = 0x7f020000;

    }

    /**
     * Classe gérant les ressources graphiques (images)
     *
     */
    public static final class drawable {
        /**
         * Identifiant du banner
         */
        public static final int banner = 0x7f010000;

        /**
         * Identifiant de l'icône de l'application
         */
        public static final int icon = 0x7f010001;

    }
}
