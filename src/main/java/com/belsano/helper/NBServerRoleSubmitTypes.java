package com.belsano.helper;

/**
 * When the game reports its server and role.
 */
public enum NBServerRoleSubmitTypes {
	SELECT_SERVER,
	CREATE_ROLE,
	ENTER_GAME,
	LEVEL_UP
}
