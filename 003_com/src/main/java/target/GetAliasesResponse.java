package target;

/**
 * JAXB bean of the getAliasesResponse element in the 5.2 catalog schema; it holds only what ObjectFactory uses.
 */
public class GetAliasesResponse {
}
