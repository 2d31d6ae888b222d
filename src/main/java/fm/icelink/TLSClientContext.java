/*
 * The client side's context; it adds nothing to the shared context.
 */
package fm.icelink;

class TLSClientContext extends TLSContext {
	public TLSClientContext(TLSSecurityParameters securityParameters, Certificate certificate) {
		super(securityParameters, certificate);
	}
}
