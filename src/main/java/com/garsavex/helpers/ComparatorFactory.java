/*
 * Builds Comparator instances that sort objects of any type by one extracted property, with a flag
 * choosing ascending or descending order. Primitive extractors feed simple anonymous comparators.
 * String and Date properties go through NullSafeObjectComparator, which handles null objects and
 * null property values before passing the remaining case to a subclass's compareNonNull. The
 * returned comparators hold no mutable state; each captures its extractor, its direction and, for
 * strings, a Collator.
 */
package com.garsavex.helpers;

import java.text.Collator;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

public class ComparatorFactory
{
	private ComparatorFactory()
	{
		throw new IllegalAccessError("Factory class, instantiation not allowed!");
	}

	public static <T> Comparator<T> newLocaleSensitiveStringComparator(ObjectPropertyExtractor<T, String> objectPropertyExtractor,
		Locale locale, boolean ascending)
	{
		final Collator collator = Collator.getInstance(locale);
		// PRIMARY strength makes the collator ignore case and accent differences, so "Éclair" and
		// "eclair" compare as 0.
		collator.setStrength(Collator.PRIMARY);

		return new NullSafeObjectComparator<T, String>(objectPropertyExtractor, ascending)
		{
			@Override
			public int compareNonNull(String first, String second)
			{
				return collator.compare(first, second);
			}
		};
	}

	public static <T> Comparator<T> newIntegerComparator(final IntegerPropertyExtractor<T> extractor,
		final boolean ascending)
	{
		return new Comparator<T>()
		{
			@Override
			public int compare(T lhs, T rhs)
			{
				int lhsValue = extractor.extract(lhs);
				int rhsValue = extractor.extract(rhs);

				if (ascending)
				{
					// Returns the raw difference rather than -1/0/1; e.g. values 3 and 7 give -4
					// ascending and 4 descending.
					return lhsValue - rhsValue;
				}
				else
				{
					return rhsValue - lhsValue;
				}
			}
		};
	}

	public static <T> Comparator<T> newFloatComparator(final FloatPropertyExtractor<T> extractor,
		final boolean ascending)
	{
		return new Comparator<T>()
		{
			@Override
			public int compare(T lhs, T rhs)
			{
				// Float.compare orders NaN above every other value and -0.0 below 0.0; multiplying
				// by -1 flips the sign for descending order.
				return Float.compare(extractor.extract(lhs), extractor.extract(rhs)) * (ascending ? 1 : -1);
			}
		};
	}

	public static <T> Comparator<T> newDoubleComparator(final DoublePropertyExtractor<T> extractor,
		final boolean ascending)
	{
		return new Comparator<T>()
		{
			@Override
			public int compare(T lhs, T rhs)
			{
				return Double.compare(extractor.extract(lhs), extractor.extract(rhs)) * (ascending ? 1 : -1);
			}
		};
	}

	public static <T> Comparator<T> newBooleanComparator(final BooleanPropertyExtractor<T> extractor,
		final boolean ascending)
	{
		return new Comparator<T>()
		{
			@Override
			public int compare(T lhs, T rhs)
			{
				boolean lhsValue = extractor.extract(lhs);
				boolean rhsValue = extractor.extract(rhs);

				int result;
				// True sorts before false when ascending: (true, false) gives -1, (false, true)
				// gives 1, equal values give 0, and descending negates the result.
				if (lhsValue && rhsValue || !lhsValue && !rhsValue)
				{
					result = 0;
				}
				else if (lhsValue)
				{
					result = -1;
				}
				else
				{
					result = 1;
				}

				return result * (ascending ? 1 : -1);
			}
		};
	}

	public static <T> Comparator<T> newDateComparator(final ObjectPropertyExtractor<T, Date> extractor,
		final boolean ascending)
	{
		return new NullSafeObjectComparator<T, Date>(extractor, ascending)
		{
			@Override
			public int compareNonNull(Date lhds, Date rhds)
			{
				return lhds.compareTo(rhds);
			}
		};
	}

	private static abstract class NullSafeObjectComparator<S, T> implements Comparator<S>
	{
		private ObjectPropertyExtractor<S, T> mObjectPropertyExtractor;
		private boolean mAscending;

		public NullSafeObjectComparator(ObjectPropertyExtractor<S, T> objectPropertyExtractor, boolean ascending)
		{
			mObjectPropertyExtractor = objectPropertyExtractor;
			mAscending = ascending;
		}

		@Override
		public int compare(S lhs, S rhs)
		{
			int result;

			// Null objects sort after non-null ones, and this result is returned before the
			// direction is applied, so nulls stay at the end in both directions; two nulls compare
			// equal.
			if (lhs == null || rhs == null)
			{
				result = 0;
				TwLog.w(getClass(),
					"Trying to compare objects where one or both are null! Left hand side: " +
						lhs + ". Right hand side: " + rhs);

				if (lhs != null || rhs != null)
				{
					result = (lhs == null ? 1 : -1);
				}

				return result;
			}

			T lhs1 = mObjectPropertyExtractor.extract(lhs);
			T rhs1 = mObjectPropertyExtractor.extract(rhs);

			// Extracted values follow the same rule: a null property puts its owner last whichever
			// direction was chosen.
			if (lhs1 == null || rhs1 == null)
			{
				result = 0;
				TwLog.w(getClass(),
					"Trying to compare values where one or both are null! Left hand side: " +
						lhs1 + ". Right hand side: " + rhs1);

				if (lhs1 != null || rhs1 != null)
				{
					result = (lhs1 == null ? 1 : -1);
				}
			}
			else
			{
				result = compareNonNull(lhs1, rhs1) * (mAscending ? 1 : -1);
			}

			return result;
		}

		public abstract int compareNonNull(T lhds, T rhds);
	}
}
