// An item of a timeline's item list (Timeline.items); the timeline ticks it as an Entity.
public interface TimelineItem extends Entity {
}
