package com.elranix.dbp.persistence.converter;

import com.elranix.dbp.core.exceptions.InternalException;
import com.elranix.dbp.core.utils.ConfigAttributes;
import com.elranix.dbp.persistence.dbo.PackageDbo;
import com.elranix.dbp.persistence.dto.PackageDto;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.modelmapper.ConfigurationException;
import org.modelmapper.ModelMapper;
import org.modelmapper.PropertyMap;

public class ConverterPackage extends ConverterBase<PackageDbo, PackageDto> {

	protected final Log logger = LogFactory.getLog(getClass());

	/**
	 * Convert API model to database model.
	 *
	 * @param packageDto
	 * @return
	 */
	@Override
	public PackageDbo toDBOInstance(PackageDto packageDto) {
		PackageDbo packageDbo = new PackageDbo();
		return packageDbo;
	}

	/**
	 * Convert API model to database model.
	 *
	 * @param fileName - Name of the file being added to DBO.
	 * @return
	 */
	public PackageDbo toDBOInstance(String fileName, ConfigAttributes configAttributes) {
		PackageDbo packageDbo = new PackageDbo();

		String separator = "_";
		int firstIndex = 0;
		int lastIndex = fileName.indexOf(separator);

		List<String> fileParts = new ArrayList<String>();

		// the first two "_"-separated parts of the file name are the name and the version; with no
		// further "_" the version runs to the end of the file name
		for (int i = 0; i <= 1; i++) {
			String value = fileName.substring(firstIndex, lastIndex);
			fileParts.add(value);
			firstIndex = lastIndex + 1;
			lastIndex = fileName.indexOf(separator, firstIndex);
			if (lastIndex < 0) {
				lastIndex = fileName.length();
			}
		}

		String name = fileParts.get(0);
		String version = fileParts.get(1);

		packageDbo.setName(name);
		packageDbo.setVersion(version);
		packageDbo.setDescription("No Description Given Yet");
		packageDbo.setType("None");

		String localFileAddress = configAttributes.getFilePublicAddress()
				+ (configAttributes.getFilePublicAddress().endsWith("/") ? "" : "/");

		packageDbo.setUrl(localFileAddress + fileName);
		packageDbo.setInstallable(true);
		packageDbo.setActiveVersion(false);

		return packageDbo;
	}

	/**
	 * Convert API model to database model.
	 *
	 * @param name Package name
	 * @param version Package version
	 * @param configAttributes Configuration attributes
	 * @return
	 */
	public PackageDbo toDBOInstance(String name, String version, ConfigAttributes configAttributes) {
		PackageDbo packageDbo = new PackageDbo();

		packageDbo.setName(name);
		packageDbo.setVersion(version);
		packageDbo.setDescription("No Description Given Yet");
		packageDbo.setType("None");
		packageDbo.setUrl("Unknown");

		packageDbo.setInstallable(false);
		packageDbo.setActiveVersion(false);

		return packageDbo;
	}


	/**
	 * Convert database model to API model.
	 *
	 * @param packageDbo
	 * @param packageDto
	 * @return
	 */
	@Override
	public PackageDto toDTOInstance(PackageDbo packageDbo, PackageDto packageDto) {
		packageDto = (packageDto == null) ? new PackageDto() : packageDto ;
		ModelMapper poModelMapper = new ModelMapper();
		try {
			packageDto = poModelMapper.map(packageDbo, PackageDto.class);
		} catch (ConfigurationException c) {
			logger.error("Couldn't convert Package DBO to Package DTO, configuration error");
			throw new InternalException("Couldn't convert API, configuration error");
		}
		try{
			packageDto.setLastChangedDateConverted(packageDbo.getLastChangedOn());
		}
		catch (ParseException p) {
			logger.error("Date could not be parsed for conversion from Package DBO to Package DTO");
			throw new InternalException("Date couldn't be used, parse error");
		}
		return packageDto;
	}

	/**
	 * Convert API model to database model update.
	 *
	 * @param toBeUpdated
	 * @param updatedPackage
	 * @return
	 */
	@Override
	public PackageDbo updateDBOIntance(PackageDto toBeUpdated, PackageDbo updatedPackage) {
		PackageDbo packageDbo = new PackageDbo();

		PropertyMap<PackageDto, PackageDbo> packageMap = new PropertyMap<PackageDto, PackageDbo>() {
			protected void configure() {
				skip().setLastChangedOn(null);
			}
		};

		ModelMapper modelMapper = new ModelMapper();
		modelMapper.addMappings(packageMap);

		try {
			packageDbo = modelMapper.map(toBeUpdated, PackageDbo.class);

			packageDbo.setPackageId(updatedPackage.getPackageId());
			packageDbo.setName(updatedPackage.getName());
			packageDbo.setVersion(updatedPackage.getVersion());
			packageDbo.setUrl(updatedPackage.getUrl());
			packageDbo.setInstallable(updatedPackage.getInstallable());

		} catch (ConfigurationException c) {
			logger.error("Couldn't convert Package DTO to Package DBO, configuration error");
			throw new InternalException("Couldn't convert API, configuration error");
		}
		return packageDbo;
	}
}
