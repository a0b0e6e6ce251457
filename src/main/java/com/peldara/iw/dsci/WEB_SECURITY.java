/*
 * Four named security operations with no behaviour attached.
 */
package com.peldara.iw.dsci;

enum WEB_SECURITY {
	ADD,
	IS_LOGIN,
	CLEAN_MAP,
	CLEAN_TIMEOUT
};
