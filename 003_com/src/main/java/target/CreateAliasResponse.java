package target;

/**
 * JAXB bean of the createAliasResponse element in the 5.2 catalog schema; it holds only what ObjectFactory uses.
 */
public class CreateAliasResponse {
}
