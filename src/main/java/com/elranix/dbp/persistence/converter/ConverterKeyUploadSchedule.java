/*
 * Builds a new key schedule database object from an upload schedule request, parsing its start and
 * end text into dates and stamping the current security principal as both requester and last
 * changer. The single-argument DTO conversion defers to the base class. The two-argument DTO
 * conversion and the update conversion throw UnsupportedOperationException, so only the DTO-to-DBO
 * direction is handled here.
 */
package com.elranix.dbp.persistence.converter;

import com.elranix.dbp.core.exceptions.InternalException;
import com.elranix.dbp.persistence.dbo.KeyScheduleDbo;
import com.elranix.dbp.persistence.dto.KeyUploadSchedule;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

public class ConverterKeyUploadSchedule extends ConverterBase<KeyScheduleDbo, KeyUploadSchedule > {
    protected final Log logger = LogFactory.getLog(getClass());    



    /**
     * Parses text in the pattern year-month-day followed by 24-hour time with seconds, separated
     * by a space. A string that does not parse throws ParseException, which is logged and rethrown
     * as InternalException, so callers only ever see one unchecked failure type.
     */
    private Date generateDate(String dateString){
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = null;

        try {
            date = dateFormat.parse(dateString);
        } catch (ParseException e) {
            logger.error("Date could not be parsed for conversion from Key Task DTO to Key task DBO");
            throw new InternalException("Date couldn't be used, parse error");
        }
        return date;
    }

    @Override
    public KeyUploadSchedule toDTOInstance(KeyScheduleDbo object) {
        return super.toDTOInstance(object);
    }

    @Override
    public KeyUploadSchedule toDTOInstance(KeyScheduleDbo object, KeyUploadSchedule dto) {
		throw new UnsupportedOperationException("Not supported yet.");
    }



    @Override
    public KeyScheduleDbo updateDBOIntance(KeyUploadSchedule keyScheduleDto, KeyScheduleDbo keyScheduleDbo) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public KeyScheduleDbo toDBOInstance(KeyUploadSchedule keyUploadScheduleDto) {


        // Requires an authenticated context whose name is the numeric user id, because the name is
        // parsed with Integer.parseInt below; a non-numeric name throws NumberFormatException.
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        String sysUserId = authentication.getName();



        KeyScheduleDbo keyScheduleDbo = new KeyScheduleDbo();
        keyScheduleDbo.setName(keyUploadScheduleDto.getName());
        keyScheduleDbo.setDescription(keyUploadScheduleDto.getDescription());
        // Start and end both go through generateDate, so a badly formatted string aborts the whole
        // conversion with InternalException before any object is returned.
        keyScheduleDbo.setStart(this.generateDate(keyUploadScheduleDto.getStart()));
        keyScheduleDbo.setEnd(this.generateDate(keyUploadScheduleDto.getEnd()));
        keyScheduleDbo.setRequesterId(Integer.parseInt(sysUserId));

        //Default is false
        keyScheduleDbo.setActive(false);

        //Default is false
        keyScheduleDbo.setCompleted(false);

        keyScheduleDbo.setLastChangedBy(Integer.parseInt(sysUserId)); 


        return keyScheduleDbo;
    }
}
