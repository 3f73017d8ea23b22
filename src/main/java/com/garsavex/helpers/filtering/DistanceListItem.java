/*
 * Mutable model for the seek bar row: the step count is fixed at construction, while progress and
 * label change as the user drags. Equality and hash code use only the step count, so two rows with
 * the same step count are equal whatever their progress.
 */
package com.garsavex.helpers.filtering;

class DistanceListItem implements PlaceFilterOptionListItem
{
    private final int maximum;

    private int progress;
    private String label;

    public DistanceListItem(int maximum)
    {
        this.maximum = maximum;
    }

    public void setProgress(int progress)
    {
        this.progress = progress;
    }

    public void setLabel(String label)
    {
        this.label = label;
    }

    public int getProgress()
    {
        return progress;
    }

    public int getMaximum()
    {
        return maximum;
    }

    public String getLabel()
    {
        return label;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }

        if (o == null || getClass() != o.getClass())
        {
            return false;
        }

        DistanceListItem item = (DistanceListItem) o;

        return (maximum == item.maximum);
    }


    @Override
    public int hashCode()
    {
        return maximum;
    }
}
