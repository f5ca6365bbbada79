/*
 * Reads designs through the repository, and checks them out by updating status and lock holder and
 * saving the result.
 */
package com.nokia.wsp.service;

import org.springframework.stereotype.Service;

import com.nokia.ngpt.app.exception.EntityNotFoundException;
import com.nokia.ngpt.app.model.enums.CheckoutStatus;
import com.nokia.wsp.datamodel.WspDesign;
import com.nokia.wsp.datamodel.WspDesignRepository;

@Service
public class DesignServiceImpl implements DesignService {
	private final WspDesignRepository designRepository;
	private final IUserSessionService userSessionService;

	public DesignServiceImpl(WspDesignRepository designRepository, IUserSessionService userSessionService) {
		this.designRepository = designRepository;
		this.userSessionService = userSessionService;
	}

	@Override
	public WspDesign getDesignById(long designId) {
		// An unknown id becomes EntityNotFoundException naming the entity type and the id.
		return designRepository.findById(designId)
				.orElseThrow(() -> new EntityNotFoundException("Design", String.valueOf(designId)));
	}

	@Override
	public WspDesign checkoutDesign(long designId, boolean lock) {
		WspDesign design = getDesignById(designId);
		design.setCheckoutStatus(CheckoutStatus.CHECKED_OUT);
		// Without lock, lockedBy keeps its previous value; with it, the user comes from the
		// current security context and may be null outside an authenticated request.
		if (lock) {
			design.setLockedBy(userSessionService.getUserSession().getUserName());
		}
		return designRepository.save(design);
	}
}
