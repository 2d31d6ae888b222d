/*
 * Address families a network address can belong to, with Unknown for neither.
 */
package fm.icelink;

public enum AddressType
{
	IPv4,
	IPv6,
	Unknown
}
