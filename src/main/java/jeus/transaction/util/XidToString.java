/*
 * Turns an XA error code into log text: the constant's name, then the number in parentheses.
 */
package jeus.transaction.util;

import javax.transaction.xa.XAException;

public final class XidToString {
	/**
	 * The name of an XAException error code with the code, e.g. XAER_RMFAIL(-7).
	 */
	public static String getXAErrorCode(int errorCode) {
		String name;
		// A code that matches no case is named UNKNOWN but keeps its number; for example, 99 gives
		// UNKNOWN(99).
		switch (errorCode) {
		// XA_RBBASE and XA_RBEND share their values with XA_RBROLLBACK and XA_RBTRANSIENT, so
		// codes at those bounds print under the latter names.
		case XAException.XA_RBROLLBACK: name = "XA_RBROLLBACK"; break;
		case XAException.XA_RBCOMMFAIL: name = "XA_RBCOMMFAIL"; break;
		case XAException.XA_RBDEADLOCK: name = "XA_RBDEADLOCK"; break;
		case XAException.XA_RBINTEGRITY: name = "XA_RBINTEGRITY"; break;
		case XAException.XA_RBOTHER: name = "XA_RBOTHER"; break;
		case XAException.XA_RBPROTO: name = "XA_RBPROTO"; break;
		case XAException.XA_RBTIMEOUT: name = "XA_RBTIMEOUT"; break;
		case XAException.XA_RBTRANSIENT: name = "XA_RBTRANSIENT"; break;
		case XAException.XA_NOMIGRATE: name = "XA_NOMIGRATE"; break;
		case XAException.XA_HEURHAZ: name = "XA_HEURHAZ"; break;
		case XAException.XA_HEURCOM: name = "XA_HEURCOM"; break;
		case XAException.XA_HEURRB: name = "XA_HEURRB"; break;
		case XAException.XA_HEURMIX: name = "XA_HEURMIX"; break;
		case XAException.XA_RETRY: name = "XA_RETRY"; break;
		case XAException.XA_RDONLY: name = "XA_RDONLY"; break;
		// XAER_ codes are negative, from -2 for XAER_ASYNC to -9 for XAER_OUTSIDE; the XA_RB codes
		// run from 100 to 107.
		case XAException.XAER_ASYNC: name = "XAER_ASYNC"; break;
		case XAException.XAER_RMERR: name = "XAER_RMERR"; break;
		case XAException.XAER_NOTA: name = "XAER_NOTA"; break;
		case XAException.XAER_INVAL: name = "XAER_INVAL"; break;
		case XAException.XAER_PROTO: name = "XAER_PROTO"; break;
		case XAException.XAER_RMFAIL: name = "XAER_RMFAIL"; break;
		case XAException.XAER_DUPID: name = "XAER_DUPID"; break;
		case XAException.XAER_OUTSIDE: name = "XAER_OUTSIDE"; break;
		default: name = "UNKNOWN"; break;
		}
		return name + "(" + errorCode + ")";
	}
}
