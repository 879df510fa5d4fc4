/*
 * Accepts only the two gender view ids; the Integer is unboxed for the comparison, so null throws.
 */
package ru.pelraro.registration.validator;

import unnamed.R;

public class GenderValidator extends UserDataValidator<Integer> {

	@Override
	public Result getValidationResult(Integer gender) {
		if (gender != R.id.gender_male && gender != R.id.gender_female) {
			return new ResStrResult(R.string.gender_not_selected);
		} else {
			return new OkResult();
		}
	}
}
