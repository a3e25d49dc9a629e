/*
 * Builds the row that links one key to a key schedule by copying the key id and the schedule id,
 * and stamps lastChangedBy with the current user's id.
 */
package com.elranix.dbp.persistence.converter;

import com.elranix.dbp.persistence.dbo.KeyDbo;
import com.elranix.dbp.persistence.dbo.KeyScheduleDbo;
import com.elranix.dbp.persistence.dbo.KeyScheduleItemDbo;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

public class ConverterKeyScheduleItem {

	protected final Log logger = LogFactory.getLog(getClass());
	
	public KeyScheduleItemDbo toDBOInstance(KeyDbo keyDbo, KeyScheduleDbo keyScheduleDbo) {
		KeyScheduleItemDbo keyScheduleItemDbo= new KeyScheduleItemDbo();
		
		// The Spring Security principal name must be a numeric user id; otherwise Integer.parseInt
		// throws NumberFormatException before the item is returned.
		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		String sysUserId = authentication.getName();
		
		keyScheduleItemDbo.setKeyId(keyDbo.getKeyId());
		keyScheduleItemDbo.setKeyScheduleId(keyScheduleDbo.getKeyScheduleId());
		keyScheduleItemDbo.setLastChangedBy(Integer.parseInt(sysUserId));
		
		
		
		return keyScheduleItemDbo;
	}

}
