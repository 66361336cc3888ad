/*
 * JAXB registry for the alias operations of the 5.2 catalog namespace, which a JAXB context uses
 * to create bound classes. The no-argument methods return fresh empty instances of each request,
 * response and exception type. The one-argument overloads wrap a value in a JAXBElement that
 * carries its element name, so an object can be marshalled as a global root element. The QName
 * constants and the @XmlElementDecl annotations name the same elements and must be kept in step.
 * ResetResponse and CatalogException have empty-instance factories but no element wrapper.
 */
package target;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory {

    /**
     * Each name is a local element name in the 5.2 namespace. There is one constant per
     * JAXBElement factory below, nine in all, and each must match its annotation's name exactly.
     */
    private final static QName _CreateAliasResponse_QNAME = new QName("http://www.weldezo.com/is/catalog/5.2/", "createAliasResponse");
    private final static QName _CreateAlias_QNAME = new QName("http://www.weldezo.com/is/catalog/5.2/", "createAlias");
    private final static QName _DeleteAlias_QNAME = new QName("http://www.weldezo.com/is/catalog/5.2/", "deleteAlias");
    private final static QName _Reset_QNAME = new QName("http://www.weldezo.com/is/catalog/5.2/", "reset");
    private final static QName _GetAliasTargetResponse_QNAME = new QName("http://www.weldezo.com/is/catalog/5.2/", "getAliasTargetResponse");
    private final static QName _GetAliases_QNAME = new QName("http://www.weldezo.com/is/catalog/5.2/", "getAliases");
    private final static QName _GetAliasTarget_QNAME = new QName("http://www.weldezo.com/is/catalog/5.2/", "getAliasTarget");
    private final static QName _DeleteAliasResponse_QNAME = new QName("http://www.weldezo.com/is/catalog/5.2/", "deleteAliasResponse");
    private final static QName _GetAliasesResponse_QNAME = new QName("http://www.weldezo.com/is/catalog/5.2/", "getAliasesResponse");

    /**
     * Plain factories: JAXB can call these when it unmarshals, and callers can use them to build
     * request objects before filling in their fields.
     */
    public GetAliases createGetAliases() {
        return new GetAliases();
    }

    public DeleteAlias createDeleteAlias() {
        return new DeleteAlias();
    }

    public CreateAlias createCreateAlias() {
        return new CreateAlias();
    }

    public Reset createReset() {
        return new Reset();
    }

    public GetAliasTargetResponse createGetAliasTargetResponse() {
        return new GetAliasTargetResponse();
    }

    public CatalogException createCatalogException() {
        return new CatalogException();
    }

    public DeleteAliasResponse createDeleteAliasResponse() {
        return new DeleteAliasResponse();
    }

    public GetAliasesResponse createGetAliasesResponse() {
        return new GetAliasesResponse();
    }

    public GetAliasTarget createGetAliasTarget() {
        return new GetAliasTarget();
    }

    public CreateAliasResponse createCreateAliasResponse() {
        return new CreateAliasResponse();
    }

    public ResetResponse createResetResponse() {
        return new ResetResponse();
    }

    /**
     * Element factories. The null third argument is the scope class, which makes each element
     * global rather than local to an enclosing type. For example, createCreateAlias(req) yields a
     * JAXBElement named createAlias in the 5.2 namespace that holds req, and req then marshals as
     * that root element.
     */
    @XmlElementDecl(namespace = "http://www.weldezo.com/is/catalog/5.2/", name = "createAliasResponse")
    public JAXBElement<CreateAliasResponse> createCreateAliasResponse(CreateAliasResponse value) {
        return new JAXBElement<CreateAliasResponse>(_CreateAliasResponse_QNAME, CreateAliasResponse.class, null, value);
    }

    /**
     * The declared type CreateAlias.class fixes the element's content type, so JAXB unmarshals a
     * createAlias element into a CreateAlias.
     */
    @XmlElementDecl(namespace = "http://www.weldezo.com/is/catalog/5.2/", name = "createAlias")
    public JAXBElement<CreateAlias> createCreateAlias(CreateAlias value) {
        return new JAXBElement<CreateAlias>(_CreateAlias_QNAME, CreateAlias.class, null, value);
    }

    @XmlElementDecl(namespace = "http://www.weldezo.com/is/catalog/5.2/", name = "deleteAlias")
    public JAXBElement<DeleteAlias> createDeleteAlias(DeleteAlias value) {
        return new JAXBElement<DeleteAlias>(_DeleteAlias_QNAME, DeleteAlias.class, null, value);
    }

    @XmlElementDecl(namespace = "http://www.weldezo.com/is/catalog/5.2/", name = "reset")
    public JAXBElement<Reset> createReset(Reset value) {
        return new JAXBElement<Reset>(_Reset_QNAME, Reset.class, null, value);
    }

    @XmlElementDecl(namespace = "http://www.weldezo.com/is/catalog/5.2/", name = "getAliasTargetResponse")
    public JAXBElement<GetAliasTargetResponse> createGetAliasTargetResponse(GetAliasTargetResponse value) {
        return new JAXBElement<GetAliasTargetResponse>(_GetAliasTargetResponse_QNAME, GetAliasTargetResponse.class, null, value);
    }

    @XmlElementDecl(namespace = "http://www.weldezo.com/is/catalog/5.2/", name = "getAliases")
    public JAXBElement<GetAliases> createGetAliases(GetAliases value) {
        return new JAXBElement<GetAliases>(_GetAliases_QNAME, GetAliases.class, null, value);
    }

    @XmlElementDecl(namespace = "http://www.weldezo.com/is/catalog/5.2/", name = "getAliasTarget")
    public JAXBElement<GetAliasTarget> createGetAliasTarget(GetAliasTarget value) {
        return new JAXBElement<GetAliasTarget>(_GetAliasTarget_QNAME, GetAliasTarget.class, null, value);
    }

    @XmlElementDecl(namespace = "http://www.weldezo.com/is/catalog/5.2/", name = "deleteAliasResponse")
    public JAXBElement<DeleteAliasResponse> createDeleteAliasResponse(DeleteAliasResponse value) {
        return new JAXBElement<DeleteAliasResponse>(_DeleteAliasResponse_QNAME, DeleteAliasResponse.class, null, value);
    }

    /**
     * A new alias operation needs three matching parts here: a QName constant, a no-argument
     * factory and an annotated wrapper with the same namespace and name.
     */
    @XmlElementDecl(namespace = "http://www.weldezo.com/is/catalog/5.2/", name = "getAliasesResponse")
    public JAXBElement<GetAliasesResponse> createGetAliasesResponse(GetAliasesResponse value) {
        return new JAXBElement<GetAliasesResponse>(_GetAliasesResponse_QNAME, GetAliasesResponse.class, null, value);
    }

}
