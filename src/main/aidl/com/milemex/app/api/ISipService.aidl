package com.milemex.app.api;

interface ISipService {
	void setAccountRegistration(int accountId, int renew);
}
