package target;

/**
 * JAXB bean of the resetResponse type in the 5.2 catalog schema; it holds only what ObjectFactory uses.
 */
public class ResetResponse {
}
