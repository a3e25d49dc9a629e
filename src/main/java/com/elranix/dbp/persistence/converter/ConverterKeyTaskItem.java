/*
 * Creates the status row for one task on one scheduled key, keyed by a composite of schedule item
 * id and task id. The row starts as Pending and is stamped with the current user's id.
 */
package com.elranix.dbp.persistence.converter;

import com.elranix.dbp.persistence.dbo.KeyScheduleItemDbo;
import com.elranix.dbp.persistence.dbo.KeyTaskDbo;
import com.elranix.dbp.persistence.dbo.KeyTaskItemDbo;
import com.elranix.dbp.persistence.dbo.KeyTaskItemPKDbo;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

public class ConverterKeyTaskItem {

	protected final Log logger = LogFactory.getLog(getClass());

	public KeyTaskItemDbo toDBOInstance(KeyTaskDbo keyTaskDbo, KeyScheduleItemDbo keyScheduleItemDbo) {
		KeyTaskItemDbo keyTaskItemDbo = new KeyTaskItemDbo();
		
		KeyTaskItemPKDbo keyTaskItemPKDbo = new KeyTaskItemPKDbo();

		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		String sysUserId = authentication.getName();
		
		// Both ids are read from the DBOs as they stand, so the task and schedule item must
		// already have their ids assigned for the composite key to point at them.
		keyTaskItemPKDbo.setKeyScheduleItemId(keyScheduleItemDbo.getKeyScheduleItemId());
		keyTaskItemPKDbo.setKeyTaskId(keyTaskDbo.getKeyTaskId());
		
		keyTaskItemDbo.setKeyTaskItemPKDbo(keyTaskItemPKDbo);
		// Each new task item starts in the Pending state with the same fixed description, whatever
		// the task or key.
		keyTaskItemDbo.setStatus("Pending");
		keyTaskItemDbo.setStatusDescription("Awaiting Schedule to start");
		keyTaskItemDbo.setLastChangedBy(Integer.parseInt(sysUserId));
		
		return keyTaskItemDbo;
	}

}
