package pt.beware.mysight;

import pt.beware.common.BewareApi;

/**
 * Configurações da aplicação.
 */
final public class Config {

    /** Configura o servidor para ser utilizado. */
    public static BewareApi.ServerType SERVER = BewareApi.ServerType.PRODUCTION;

    /** Configura o ID do cliente. */
    public static String CustomerID = "YOUR_CUSTOMER_ID";

    /** Configura o ID da aplicação. */
    public final static int AppId = 4;

    /**
     * Final, so audio support cannot be switched at runtime, unlike SERVER and CustomerID.
     */
    public final static boolean UseAudios = false;

    public static boolean showBetaScreen = false;

    private Config(){}
}
